/*
 * Stand-in for org.videolan.libvlc (an AAR of native Android libraries that cannot load on a JVM):
 * only the members that EnginePlayer calls. MediaPlayer runs standin.StreamPlayback, which fetches
 * the stream over HTTP (through the JVM's proxy settings unless a media option clears it, with the
 * media's user agent) and reports VLC's event codes, with no decoding and no picture.
 */
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import org.videolan.libvlc.util.VLCVideoLayout
import standin.StreamPlayback

class LibVLC(@Suppress("UNUSED_PARAMETER") context: Context, val options: List<String>) {
    var userAgent = ""; private set
    fun setUserAgent(name: String, http: String) { userAgent = http.ifBlank { name } }
    fun release() = Unit
}

class Media(val vlc: LibVLC, val uri: Uri) {
    val options = mutableListOf<String>()
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) = Unit
    fun addOption(value: String) { options.add(value) }
    fun release() = Unit
    fun option(name: String) = options.lastOrNull { it.startsWith(":$name=") }?.substringAfter('=')
}

class MediaPlayer(private val vlc: LibVLC) {
    class Event(val type: Int, val buffering: Float)
    fun interface EventListener { fun onEvent(event: Event) }

    private var listener: EventListener? = null
    private var current: Media? = null
    private var pending = false
    private var wasPlaying = false
    private val engine = StreamPlayback { url -> fetch(url) }

    init {
        engine.listener = { state, playing ->
            val type = when (state) {
                StreamPlayback.State.BUFFERING -> 259
                StreamPlayback.State.ENDED -> 265
                StreamPlayback.State.ERROR -> 266
                StreamPlayback.State.IDLE -> 262
                StreamPlayback.State.READY -> if (playing) 260 else if (wasPlaying) 261 else 0
            }
            wasPlaying = playing
            if (type != 0) listener?.onEvent(Event(type, if (type == 259) 0f else 100f))
        }
    }

    private fun fetch(url: String): Pair<Long, java.io.InputStream> {
        val media = current
        val proxy = if (media?.option("http-proxy") == "") Proxy.NO_PROXY else null
        val connection = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
        connection.setRequestProperty("User-Agent", media?.option("http-user-agent") ?: vlc.userAgent)
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
        return connection.contentLengthLong to connection.inputStream
    }

    var media: Media?
        get() = current
        set(value) { current = value; pending = value != null }
    val isPlaying get() = engine.isPlaying
    val isSeekable get() = engine.lengthMs > 0
    var time: Long
        get() = engine.position
        set(value) = engine.seek(value)
    val length get() = engine.lengthMs
    var rate: Float
        get() = engine.rate
        set(value) { engine.rate = value }

    fun attachViews(view: VLCVideoLayout, subtitles: Any?, enableSubtitles: Boolean, textureView: Boolean) = Unit
    fun detachViews() = Unit
    fun setEventListener(value: EventListener?) { listener = value }
    fun play() { val media = current ?: return; if (pending) { pending = false; engine.open(media.uri.toString()) } else engine.play() }
    fun pause() = engine.pause()
    fun stop() = engine.stop()
    fun release() { listener = null; engine.stop() }
}
