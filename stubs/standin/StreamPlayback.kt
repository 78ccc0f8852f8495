/*
 * Stand-in engine core shared by the androidx.media3 and org.videolan.libvlc stand-ins (neither
 * library can be had here). It is no decoder and draws no picture: it fetches the stream it is
 * given with the given user agent, counts its bytes, and reports buffering, playing, pause, end
 * and error while a clock moves the position. A stream's length is its byte count at
 * BYTES_PER_SECOND; a stream without a length (live) has none.
 */
package standin

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.InputStream
import kotlin.concurrent.thread

class StreamPlayback(private val fetch: (String) -> Pair<Long, InputStream>) {
    companion object { const val BYTES_PER_SECOND = 100L }
    enum class State { IDLE, BUFFERING, READY, ENDED, ERROR }

    private val main = Handler(Looper.getMainLooper())
    var listener: ((State, Boolean) -> Unit)? = null
    var state = State.IDLE; private set
    var playWhenReady = false; private set
    var received = 0L; private set
    var lengthMs = 0L; private set
    var rate = 1f
    private var base = 0L
    private var since = 0L
    private var generation = 0
    private val tick = object : Runnable {
        override fun run() {
            if (!isPlaying) return
            if (lengthMs > 0 && position >= lengthMs) { base = lengthMs; playWhenReady = false; change(State.ENDED) }
            else main.postDelayed(this, 250L)
        }
    }

    val isPlaying get() = playWhenReady && state == State.READY
    val position: Long get() = if (isPlaying) base + ((SystemClock.uptimeMillis() - since) * rate).toLong() else base

    fun open(url: String) {
        val id = ++generation
        base = 0L; received = 0L; lengthMs = 0L; playWhenReady = true
        change(State.BUFFERING)
        thread(isDaemon = true, name = "standin-stream") {
            val result = runCatching {
                val (length, input) = fetch(url)
                input.use {
                    val buffer = ByteArray(8192)
                    var first = true
                    while (id == generation) {
                        val n = it.read(buffer)
                        if (n < 0) break
                        received += n
                        if (first) { first = false; main.post { if (id == generation) { if (length > 0) lengthMs = length * 1000 / BYTES_PER_SECOND; change(State.READY) } } }
                    }
                }
            }
            main.post { if (id == generation && (result.isFailure || state == State.BUFFERING)) change(State.ERROR) }
        }
    }

    fun play() { base = position; playWhenReady = true; since = SystemClock.uptimeMillis(); listener?.invoke(state, true); main.post(tick) }
    fun pause() { base = position; playWhenReady = false; listener?.invoke(state, false) }
    fun seek(ms: Long) { base = if (lengthMs > 0) ms.coerceIn(0L, lengthMs) else ms.coerceAtLeast(0L); since = SystemClock.uptimeMillis() }
    fun stop() { generation++; base = position; playWhenReady = false; change(State.IDLE) }

    private fun change(value: State) {
        if (value == State.READY) since = SystemClock.uptimeMillis()
        state = value
        listener?.invoke(value, isPlaying)
        if (isPlaying) { main.removeCallbacks(tick); main.post(tick) }
    }
}
