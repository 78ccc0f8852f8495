/*
 * Stand-in for androidx.media3.common (not served here): only the members that EnginePlayer calls.
 * The engine itself is standin.StreamPlayback, which fetches the stream but decodes nothing.
 */
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val VIDEO_SCALING_MODE_SCALE_TO_FIT = 1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
}

object MimeTypes { const val VIDEO_MP2T = "video/mp2t" }

class PlaybackException(message: String) : Exception(message)

class PlaybackParameters(val speed: Float)

/**
 * uri and mimeType are direct properties here; in media3 they sit in the item's
 * localConfiguration.
 */
class MediaItem private constructor(val uri: String, val mimeType: String?) {
    class Builder {
        private var uri = ""
        private var mime: String? = null
        fun setUri(value: String) = apply { uri = value }
        fun setMimeType(value: String?) = apply { mime = value }
        fun build() = MediaItem(uri, mime)
    }
}

class Format(val label: String?, val language: String?, val codecs: String?)

class TrackGroup(val type: Int, val formats: List<Format>)

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

/** The tracks the fetched stream declares, one group per track, with the selected ones marked. */
class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val selected: Set<Int>) {
        val type get() = mediaTrackGroup.type
        val length get() = mediaTrackGroup.formats.size
        /**
         * Any index in range counts as supported here, while media3 reports support only for
         * tracks a renderer can handle.
         */
        fun isTrackSupported(index: Int) = index in 0 until length
        fun isTrackSelected(index: Int) = index in selected
        fun getTrackFormat(index: Int) = mediaTrackGroup.formats[index]
    }
}

class TrackSelectionParameters private constructor(
    val preferredAudioLanguage: String?,
    val disabledTypes: Set<Int>,
    val overrides: Map<Int, TrackSelectionOverride>,
) {
    constructor() : this(null, emptySet(), emptyMap())
    fun buildUpon() = Builder(this)
    class Builder(from: TrackSelectionParameters) {
        private var language = from.preferredAudioLanguage
        private val disabled = from.disabledTypes.toMutableSet()
        private val overrides = from.overrides.toMutableMap()
        fun setPreferredAudioLanguage(value: String?) = apply { language = value }
        fun setTrackTypeDisabled(type: Int, value: Boolean) = apply { if (value) disabled.add(type) else disabled.remove(type) }
        fun clearOverridesOfType(type: Int) = apply { overrides.remove(type) }
        fun setOverrideForType(value: TrackSelectionOverride) = apply { overrides[value.mediaTrackGroup.type] = value }
        fun build() = TrackSelectionParameters(language, disabled, overrides)
    }
}

interface Player {
    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
    interface Listener {
        fun onPlayerError(error: PlaybackException) {}
        fun onPlaybackStateChanged(state: Int) {}
        fun onIsPlayingChanged(value: Boolean) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onCues(cues: androidx.media3.common.text.CueGroup) {}
    }
}
