/*
 * Puts ExoPlayer or LibVLC behind one control, track and event API, chosen once by the engine
 * string: "exo" picks ExoPlayer and any other value picks LibVLC. The VLC player is built once in
 * init, while a fresh ExoPlayer is built on every open(), so exo state reads as defaults until
 * open runs. Each control call forwards to whichever backend field is non-null. Events from both
 * engines go through the single listener as EngineEvent, with ExoPlayer callbacks mapped onto VLC
 * event codes. release() drops the listener and frees the native players.
 */
package com.torlanor.player

import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.SubtitleView

import kotlin.math.max

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class EnginePlayer(private val context: Context, private val engine: String) {
    val view: FrameLayout = FrameLayout(context)
    /**
     * Surface and subtitle views exist only for exo; open() relies on this when it dereferences
     * surface.
     */
    private val surface: SurfaceView? = if (engine == "exo") SurfaceView(context) else null
    private val subtitles: SubtitleView? = if (engine == "exo") SubtitleView(context) else null
    /**
     * vlc and native are assigned only in init and only for non-exo engines, so exactly one of
     * native and exo is ever used.
     */
    private var vlc: LibVLC? = null
    private var native: MediaPlayer? = null
    private var exo: ExoPlayer? = null
    private var listener: ((EngineEvent) -> Unit)? = null

    init {
        if (engine == "exo") {
            // -1 is MATCH_PARENT in both directions; the subtitles are added after the surface so
            // they draw above the video.
            view.addView(surface, FrameLayout.LayoutParams(-1, -1))
            view.addView(subtitles, FrameLayout.LayoutParams(-1, -1))
        } else {
            val video = VLCVideoLayout(context)
            view.addView(video, FrameLayout.LayoutParams(-1, -1))
            val options = arrayListOf("--http-proxy=${DeviceNetwork.vlcProxy()}", "--network-caching=1500")
            vlc = LibVLC(context, options)
            native = MediaPlayer(vlc!!).apply {
                // Attaches the layout with subtitles enabled and without a TextureView.
                attachViews(video, null, true, false)
                setEventListener { event -> listener?.invoke(EngineEvent(event.type, event.buffering)) }
            }
        }
    }

    fun setEventListener(value: ((EngineEvent) -> Unit)?) { listener = value }
    /**
     * native is checked first, then exo; before the first exo open() both are null and the getter
     * reports false.
     */
    val isPlaying: Boolean get() = native?.isPlaying ?: exo?.isPlaying ?: false
    val isSeekable: Boolean get() = native?.isSeekable ?: exo?.isCurrentMediaItemSeekable ?: false
    var time: Long
        get() = native?.time ?: exo?.currentPosition ?: 0L
        set(value) { native?.time = value; exo?.seekTo(value.coerceAtLeast(0L)) }
    val length: Long
        get() = native?.length ?: exo?.duration?.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
    var rate: Float
        get() = native?.rate ?: exo?.playbackParameters?.speed ?: 1f
        set(value) { native?.rate = value; exo?.setPlaybackSpeed(value) }

    fun play() { native?.play(); exo?.play() }
    fun pause() { native?.pause(); exo?.pause() }
    fun stop() { native?.stop(); exo?.stop() }
    fun detachViews() { native?.detachViews(); exo?.clearVideoSurface() }
    /**
     * The listener is cleared first so release callbacks emit nothing; exo is nulled so getters
     * fall back to defaults.
     */
    fun release() { listener = null; native?.release(); vlc?.release(); exo?.release(); exo = null }

    fun open(url: String, agent: String, compatible: Boolean, buffer: Int, local: Boolean, options: List<String>) {
        // Compatible mode raises the cache to at least 3000 ms: a buffer of 1000 becomes 3000,
        // while 5000 stays 5000.
        val cache = if (compatible) max(3000, buffer) else buffer
        if (engine != "exo") {
            vlc!!.setUserAgent("TORLANOR PLAYER", agent)
            Media(vlc!!, Uri.parse(url)).apply {
                // Compatible mode turns hardware decoding off for this media.
                setHWDecoderEnabled(!compatible, false)
                options.forEach { addOption(it) }
                addOption(":http-user-agent=$agent")
                addOption(":network-caching=$cache")
                // Local streams are demuxed as MPEG-TS, and their per-media :http-proxy option
                // takes precedence over the instance-wide one from init.
                if (local) { addOption(":demux=ts"); addOption(":http-proxy=") }
            }.also { media -> native!!.media = media; media.release(); native!!.play() }
            return
        }

        // Each open builds a new ExoPlayer, so the previous one is freed and stale cues are
        // cleared from the shared SubtitleView.
        exo?.release()
        subtitles?.setCues(emptyList())
        // Remote requests go through the shared EngineNetwork client with the caller's user agent;
        // DefaultDataSource delegates http(s) to it and handles local URI schemes itself.
        val source = OkHttpDataSource.Factory(EngineNetwork.http).setUserAgent(agent)
        val data = DefaultDataSource.Factory(context, source)
        // Decoder fallback lets ExoPlayer try the next decoder when one fails to initialise;
        // compatible mode keeps only software decoders.
        val renderers = DefaultRenderersFactory(context).setEnableDecoderFallback(true).also { factory ->
            if (compatible) factory.setMediaCodecSelector { mime, secure, tunneling ->
                MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling).filter { it.softwareOnly }
            }
        }
        // These values feed min buffer, max buffer, start and rebuffer thresholds; because back is
        // at least cache and max is at least back, the builder's ordering checks pass. For
        // example, cache 3000 gives 3000, 30000, 2500 and 3000, and cache 20000 gives 20000,
        // 40000, 2500 and 20000.
        val back = max(1500, cache)
        val control = DefaultLoadControl.Builder().setBufferDurationsMs(
            back,
            max(30000, back * 2),
            minOf(cache, 2500),
            cache,
        ).build()
        exo = ExoPlayer.Builder(context, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(data))
            .setLoadControl(control)
            .build()
            .apply {
                setVideoSurfaceView(surface!!)
                @Suppress("DEPRECATION")
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                // French audio is preferred, and text tracks start disabled until select() turns
                // them on.
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguage("fr")
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
                // Events are reported with the VLC MediaPlayer event codes
                addListener(object : Player.Listener {
                    // The ?: Unit lets the expression body return Unit when no listener is set.
                    override fun onPlayerError(error: PlaybackException) =
                        listener?.invoke(EngineEvent(266)) ?: Unit
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            // Buffering is reported as 0 percent, unlike the default of 100.
                            Player.STATE_BUFFERING -> listener?.invoke(EngineEvent(259, 0f))
                            Player.STATE_ENDED -> listener?.invoke(EngineEvent(265))
                        }
                    }
                    override fun onIsPlayingChanged(value: Boolean) {
                        when {
                            value -> listener?.invoke(EngineEvent(260))
                            // A pause is reported only when the player is ready and playWhenReady
                            // is off, so stops caused by buffering or reaching the end do not emit
                            // it.
                            playbackState == Player.STATE_READY && !playWhenReady -> listener?.invoke(EngineEvent(261))
                        }
                    }
                    override fun onTracksChanged(tracks: Tracks) =
                        listener?.invoke(EngineEvent(276)) ?: Unit
                    // Cues are drawn into this class's own SubtitleView.
                    override fun onCues(cues: CueGroup) = subtitles?.setCues(cues.cues) ?: Unit
                })
            }
        // For local streams the MIME type is set to MPEG-TS, matching the demuxer that VLC is
        // forced to use.
        exo!!.setMediaItem(
            MediaItem.Builder().setUri(url).apply { if (local) setMimeType(MimeTypes.VIDEO_MP2T) }.build()
        )
        exo!!.prepare()
        exo!!.play()
    }

    /**
     * Exo track ids are "group:index": the group's position among all groups, counted across every
     * type, and the track's position inside it, which select() reads back. Unsupported tracks are
     * skipped but keep their indices.
     */
    private fun choices(audio: Boolean) = if (native != null) {
        PlayerTrackSelector.choices(native!!, audio).map { EngineTrack(it.id, it.title) }.toTypedArray()
    } else {
        val type = if (audio) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        exo?.currentTracks?.groups?.withIndex()?.flatMap { (group, value) ->
            if (value.type != type) return@flatMap emptyList()
            (0 until value.length).mapNotNull { index ->
                if (!value.isTrackSupported(index)) return@mapNotNull null
                val format = value.getTrackFormat(index)
                // Null parts are dropped and duplicates removed; for example, a null label, "en"
                // and "mp4a.40.2" give "en · mp4a.40.2", and an empty result becomes "Piste 1" for
                // index 0.
                val name = listOf(format.label, format.language, format.codecs)
                    .filterNotNull()
                    .distinct()
                    .joinToString(" · ")
                    .ifBlank { "Piste ${index + 1}" }
                EngineTrack("$group:$index", name)
            }
        }?.toTypedArray() ?: emptyArray()
    }
    fun getAllAudioTracks() = choices(true)
    fun getAllSpuTracks() = choices(false)

    /**
     * Returns the id of the first selected track of that type, or "-1" when none is selected or no
     * player exists.
     */
    private fun selected(audio: Boolean) = if (native != null) PlayerTrackSelector.selected(native!!, audio) ?: "-1" else {
        val type = if (audio) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        exo?.currentTracks?.groups?.withIndex()?.firstNotNullOfOrNull { (group, value) ->
            if (value.type != type) return@firstNotNullOfOrNull null
            (0 until value.length).firstNotNullOfOrNull { index ->
                if (value.isTrackSelected(index)) "$group:$index" else null
            }
        } ?: "-1"
    }
    fun getSelectedAudioTrack() = selected(true)
    fun getSelectedSpuTrack() = selected(false)

    private fun select(audio: Boolean, id: String): Boolean {
        native?.let { return PlayerTrackSelector.select(it, audio, id) }
        val player = exo ?: return false
        val type = if (audio) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        // Existing overrides of this type are cleared so that at most one override applies after a
        // successful selection.
        val parameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(type)
        // "-1" turns subtitles off; for audio it parses to a single number and returns false
        // without changing anything.
        if (!audio && id == "-1") {
            player.trackSelectionParameters = parameters.setTrackTypeDisabled(type, true).build()
            return true
        }
        // "2:1" parses to [2, 1]; a part that is not a number is dropped, so "a:1" fails the size
        // check.
        val indices = id.split(':').mapNotNull(String::toIntOrNull)
        if (indices.size != 2) return false
        val groups = player.currentTracks.groups
        val group = groups.getOrNull(indices[0]) ?: return false
        // Ids are checked against the current tracks because ids taken from an earlier track list
        // may no longer match.
        if (
            group.type != type ||
            indices[1] !in 0 until group.length ||
            !group.isTrackSupported(indices[1])
        ) return false
        // The type is re-enabled because text starts disabled, and then the single chosen track is
        // forced.
        player.trackSelectionParameters = parameters.setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, indices[1]))
            .build()
        return true
    }
    fun setAudioTrack(id: String) = select(true, id)
    fun setSpuTrack(id: String) = select(false, id)
}
