/*
 * Stand-in engine core shared by the androidx.media3 and org.videolan.libvlc stand-ins (neither
 * library can be had here). It is no decoder and draws no picture: it fetches the stream it is
 * given with the given user agent, counts its bytes, and reports buffering, playing, pause, end
 * and error while a clock moves the position. A stream's length is its byte count at
 * BYTES_PER_SECOND; a stream without a length (live) has none. Its audio and subtitle tracks are
 * the ones that its X-Stream-Tracks header declares (URL-encoded JSON: type, language, label).
 */
package standin

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.InputStream
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.json.JSONArray

class StreamPlayback(private val fetch: (String) -> Source) {
    companion object { const val BYTES_PER_SECOND = 100L }
    enum class State { IDLE, BUFFERING, READY, ENDED, ERROR }
    /** What a fetch gives: the body's length (-1 when unknown), the body and its X-Stream-Tracks header. */
    class Source(val length: Long, val input: InputStream, val tracks: String?)
    class Track(val audio: Boolean, val language: String, val label: String)

    private val main = Handler(Looper.getMainLooper())
    var listener: ((State, Boolean) -> Unit)? = null
    var state = State.IDLE; private set
    var playWhenReady = false; private set
    var received = 0L; private set
    var lengthMs = 0L; private set
    /** The tracks the stream declares, known once it is ready. */
    var tracks = emptyList<Track>(); private set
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
        base = 0L; received = 0L; lengthMs = 0L; tracks = emptyList(); playWhenReady = true
        change(State.BUFFERING)
        thread(isDaemon = true, name = "standin-stream") {
            val result = runCatching {
                val source = fetch(url)
                val length = source.length
                val declared = source.tracks?.let { runCatching { JSONArray(URLDecoder.decode(it, "UTF-8")) }.getOrNull() }?.let { list ->
                    (0 until list.length()).map { list.getJSONObject(it) }.map { Track(it.optString("type") == "audio", it.optString("language"), it.optString("label")) }
                }.orEmpty()
                source.input.use {
                    val buffer = ByteArray(8192)
                    var first = true
                    while (id == generation) {
                        val n = it.read(buffer)
                        if (n < 0) break
                        received += n
                        if (first) { first = false; main.post { if (id == generation) { if (length > 0) lengthMs = length * 1000 / BYTES_PER_SECOND; tracks = declared; change(State.READY) } } }
                    }
                }
            }
            main.post { if (id == generation && (result.isFailure || state == State.BUFFERING)) change(State.ERROR) }
        }
    }

    fun play() { base = position; playWhenReady = true; since = SystemClock.uptimeMillis(); listener?.invoke(state, isPlaying); main.post(tick) }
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
