/*
 * Stand-in for org.videolan.libvlc (an AAR of native Android libraries that cannot load on a JVM):
 * only the members that EnginePlayer calls. MediaPlayer runs standin.StreamPlayback, which fetches
 * the stream over HTTP (through the JVM's proxy settings unless a media option clears it, with the
 * media's user agent) and reports VLC's event codes, with no decoding and no picture. Its tracks
 * are the ones the stream declares, first chosen by the media's :audio-language and :sub-language
 * options, then by setAudioTrack and setSpuTrack; ESAdded (276) tells that they are known.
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
    /**
     * Keeps only the HTTP agent, or the name when that is blank, where libvlc passes both to its
     * instance.
     */
    fun setUserAgent(name: String, http: String) { userAgent = http.ifBlank { name } }
    /**
     * Does nothing; in libvlc, release frees the native instance.
     */
    fun release() = Unit
}

class Media(val vlc: LibVLC, val uri: Uri) {
    val options = mutableListOf<String>()
    /**
     * Ignored here, while libvlc uses it to enable or force hardware decoding.
     */
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) = Unit
    fun addOption(value: String) { options.add(value) }
    fun release() = Unit
    fun option(name: String) = options.lastOrNull { it.startsWith(":$name=") }?.substringAfter('=')
}

class MediaPlayer(private val vlc: LibVLC) {
    class Event(val type: Int, val buffering: Float)
    fun interface EventListener { fun onEvent(event: Event) }
    class TrackDescription(val id: Int, val name: String)

    private var listener: EventListener? = null
    private var current: Media? = null
    private var pending = false
    private var wasPlaying = false
    private var announced = false
    private var audio = -1
    private var spu = -1
    private val engine = StreamPlayback { url -> fetch(url) }

    init {
        engine.listener = { state, playing ->
            if (state == StreamPlayback.State.READY && !announced && engine.tracks.isNotEmpty()) {
                announced = true
                audio = chosen(true); spu = chosen(false)
                listener?.onEvent(Event(276, 100f))
            }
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

    private fun fetch(url: String): StreamPlayback.Source {
        val media = current
        val proxy = if (media?.option("http-proxy") == "") Proxy.NO_PROXY else null
        val connection = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
        connection.setRequestProperty("User-Agent", media?.option("http-user-agent") ?: vlc.userAgent)
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
        return StreamPlayback.Source(connection.contentLengthLong, connection.inputStream, connection.getHeaderField("X-Stream-Tracks"))
    }

    /** The first declared track whose language the media's option lists ("any" takes the first, "none" none). */
    private fun chosen(isAudio: Boolean): Int {
        val candidates = engine.tracks.withIndex().filter { it.value.audio == isAudio }
        for (code in current?.option(if (isAudio) "audio-language" else "sub-language")?.split(',').orEmpty()) {
            if (code == "none") return -1
            (if (code == "any") candidates.firstOrNull() else candidates.firstOrNull { it.value.language == code })?.let { return it.index }
        }
        return if (isAudio) candidates.firstOrNull()?.index ?: -1 else -1
    }
    private fun described(isAudio: Boolean) = engine.tracks.withIndex().filter { it.value.audio == isAudio }
        .map { (index, track) -> TrackDescription(index, "${track.label} [${track.language}]") }

    val audioTracks: Array<TrackDescription>? get() = described(true).takeIf { it.isNotEmpty() }?.toTypedArray()
    val spuTracks: Array<TrackDescription>? get() = described(false).takeIf { it.isNotEmpty() }?.let { listOf(TrackDescription(-1, "Désactiver")) + it }?.toTypedArray()
    val audioTrack get() = audio
    val spuTrack get() = spu
    fun setAudioTrack(id: Int): Boolean = (engine.tracks.getOrNull(id)?.audio == true).also { if (it) audio = id }
    fun setSpuTrack(id: Int): Boolean = (id == -1 || engine.tracks.getOrNull(id)?.audio == false).also { if (it) spu = id }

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

    /**
     * Nothing is attached; libvlc draws the video and subtitles into the given layout.
     */
    fun attachViews(view: VLCVideoLayout, subtitles: Any?, enableSubtitles: Boolean, textureView: Boolean) = Unit
    fun detachViews() = Unit
    fun setEventListener(value: EventListener?) { listener = value }
    fun play() { val media = current ?: return; if (pending) { pending = false; announced = false; engine.open(media.uri.toString()) } else engine.play() }
    fun pause() = engine.pause()
    fun stop() = engine.stop()
    fun release() { listener = null; engine.stop() }
}
