/*
 * Stand-in for androidx.media3.exoplayer (not served here): only the members that EnginePlayer
 * calls. ExoPlayer runs standin.StreamPlayback, which fetches the stream and reports its states,
 * with no decoding and no picture; the renderers and load control only keep their settings. The
 * tracks are the ones the stream declares, selected by trackSelectionParameters as ExoPlayer does:
 * an override first, then the preferred audio language; a disabled type selects nothing.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.view.SurfaceView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import standin.StreamPlayback

class DefaultRenderersFactory(@Suppress("UNUSED_PARAMETER") context: Context) {
    var selector: MediaCodecSelector = MediaCodecSelector.DEFAULT; private set
    /**
     * Ignores the flag, where media3 lets renderers fall back to another decoder when one fails to
     * start.
     */
    fun setEnableDecoderFallback(value: Boolean) = this
    fun setMediaCodecSelector(value: MediaCodecSelector) = apply { selector = value }
}

class DefaultLoadControl(val durations: List<Int>) {
    class Builder {
        private var durations = listOf(50000, 50000, 2500, 5000)
        fun setBufferDurationsMs(min: Int, max: Int, playback: Int, rebuffer: Int) = apply { durations = listOf(min, max, playback, rebuffer) }
        fun build() = DefaultLoadControl(durations)
    }
}

class ExoPlayer private constructor(private val source: DefaultMediaSourceFactory) {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") renderers: DefaultRenderersFactory) {
        private var source: DefaultMediaSourceFactory? = null
        fun setMediaSourceFactory(value: DefaultMediaSourceFactory) = apply { source = value }
        /**
         * The load control is dropped, so its buffer durations have no effect, unlike ExoPlayer,
         * which buffers by them.
         */
        fun setLoadControl(@Suppress("UNUSED_PARAMETER") value: DefaultLoadControl) = this
        /**
         * Without setMediaSourceFactory this throws, where ExoPlayer.Builder falls back to a
         * DefaultMediaSourceFactory.
         */
        fun build() = ExoPlayer(source!!)
    }

    private val listeners = mutableListOf<Player.Listener>()
    private val engine = StreamPlayback { source.factory.open(it) }
    private var item: MediaItem? = null
    private var released = false
    private var wasPlaying = false
    var videoScalingMode = 0
    var trackSelectionParameters = TrackSelectionParameters()
    private var groups = emptyList<TrackGroup>()
    val currentTracks: Tracks get() {
        val parameters = trackSelectionParameters
        fun chosen(type: Int): TrackGroup? {
            val candidates = groups.filter { it.type == type }
            if (type in parameters.disabledTypes) return null
            parameters.overrides[type]?.mediaTrackGroup?.takeIf { it in candidates }?.let { return it }
            return if (type != C.TRACK_TYPE_AUDIO) null
                else candidates.firstOrNull { it.formats[0].language == parameters.preferredAudioLanguage } ?: candidates.firstOrNull()
        }
        val selected = setOfNotNull(chosen(C.TRACK_TYPE_AUDIO), chosen(C.TRACK_TYPE_TEXT))
        return Tracks(groups.map { Tracks.Group(it, if (it in selected) setOf(0) else emptySet()) })
    }

    init {
        engine.listener = { state, playing ->
            when (state) {
                StreamPlayback.State.ERROR -> listeners.toList().forEach { it.onPlayerError(PlaybackException("Source error")) }
                StreamPlayback.State.READY -> if (!wasPlaying) {
                    if (groups.isEmpty()) groups = engine.tracks.map { TrackGroup(if (it.audio) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT, listOf(Format(it.label, it.language, null))) }
                    listeners.toList().forEach { it.onTracksChanged(currentTracks) }
                }
                else -> Unit
            }
            if (state != StreamPlayback.State.ERROR) listeners.toList().forEach { it.onPlaybackStateChanged(playbackState) }
            if (playing != wasPlaying) { wasPlaying = playing; listeners.toList().forEach { it.onIsPlayingChanged(playing) } }
        }
    }

    val playbackState get() = when (engine.state) {
        StreamPlayback.State.BUFFERING -> Player.STATE_BUFFERING
        StreamPlayback.State.READY -> Player.STATE_READY
        StreamPlayback.State.ENDED -> Player.STATE_ENDED
        else -> Player.STATE_IDLE
    }
    val playWhenReady get() = engine.playWhenReady
    val isPlaying get() = engine.isPlaying
    val isCurrentMediaItemSeekable get() = engine.lengthMs > 0
    val currentPosition get() = engine.position
    val duration get() = if (engine.lengthMs > 0) engine.lengthMs else androidx.media3.common.C.TIME_UNSET
    val playbackParameters get() = PlaybackParameters(engine.rate)

    fun addListener(value: Player.Listener) { listeners.add(value) }
    /**
     * No frames are ever drawn to the view, unlike ExoPlayer, which renders video onto its
     * surface.
     */
    fun setVideoSurfaceView(@Suppress("UNUSED_PARAMETER") view: SurfaceView) = Unit
    fun clearVideoSurface() = Unit
    fun setMediaItem(value: MediaItem) { item = value }
    fun prepare() { item?.let { engine.open(it.uri) } }
    fun play() { if (!released) engine.play() }
    fun pause() = engine.pause()
    fun stop() = engine.stop()
    fun seekTo(ms: Long) = engine.seek(ms)
    fun setPlaybackSpeed(value: Float) { engine.rate = value }
    fun release() { released = true; listeners.clear(); engine.stop() }
}
