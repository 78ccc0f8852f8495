/*
 * Reads and changes a media player's audio or subtitle track through reflection, so any player
 * object exposing the expected method names can be used. choices lists tracks as PlayerTrackChoice
 * values, selected reports the current track id as a string, and select applies an id. select
 * returns false when no matching setter exists, the id cannot be converted, or the call throws.
 */
package com.torlanor.player

import java.lang.reflect.Method

internal object PlayerTrackSelector {
    /**
     * Takes the first public no-argument method with this name; a missing method or an exception
     * from invoke gives null.
     */
    private fun call(target: Any, name: String): Any? = runCatching {
        target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }?.invoke(target)
    }.getOrNull()

    private fun field(target: Any, name: String): Any? = runCatching {
        target.javaClass.getField(name).get(target)
    }.getOrNull()

    /**
     * A getId getter wins over a public id field; when neither exists the id is an empty string.
     */
    private fun trackId(track: Any): String = (call(track, "getId") ?: field(track, "id"))?.toString().orEmpty()

    private fun trackName(track: Any): String = (
        call(track, "getName") ?: call(track, "getDescription") ?: field(track, "name")
    )?.toString().orEmpty()

    fun choices(player: Any, audio: Boolean): List<PlayerTrackChoice> {
        val raw = call(player, if (audio) "getAllAudioTracks" else "getAllSpuTracks")
            ?: call(player, if (audio) "getAudioTracks" else "getSpuTracks")
        val collection = when (raw) {
            is Array<*> -> raw.filterNotNull()
            is Iterable<*> -> raw.filterNotNull()
            else -> return emptyList()
        }
        return collection.mapNotNull { track ->
            val id = trackId(track)
            // Tracks with a blank id or the id -1 never appear as choices.
            if (id.isBlank() || id == "-1") return@mapNotNull null
            PlayerTrackChoice(id, trackName(track).ifBlank { "Piste $id" })
        }
    }

    fun selected(player: Any, audio: Boolean): String? {
        val selected = call(player, if (audio) "getSelectedAudioTrack" else "getSelectedSpuTrack")
        return when {
            selected == null -> {
                call(player, if (audio) "getAudioTrack" else "getSpuTrack")?.toString()
            }
            selected is String || selected is Number -> selected.toString()
            else -> trackId(selected)
        }
    }

    fun select(player: Any, audio: Boolean, id: String): Boolean {
        // Disabling subtitles with id -1 calls unselectTrackType with 2 when it exists and returns
        // its outcome; otherwise the setter is tried.
        val disabled = !audio && id == "-1"
        if (disabled) {
            val unselect = player.javaClass.methods.firstOrNull {
                it.name == "unselectTrackType" && it.parameterCount == 1
            }
            if (unselect != null) return runCatching {
                unselect.invoke(player, 2); true
            }.getOrDefault(false)
        }
        val setter = player.javaClass.methods.firstOrNull {
            it.name == (if (audio) "setAudioTrack" else "setSpuTrack") &&
                it.parameterCount == 1 && (
                    it.parameterTypes[0] == String::class.java ||
                        it.parameterTypes[0] == Int::class.javaPrimitiveType
                    )
        } ?: return false
        // For an Int setter, "3" becomes 3, while "abc" makes select return false.
        val value = if (setter.parameterTypes[0] == String::class.java) id else {
            id.toIntOrNull() ?: return false
        }
        // A setter returning false counts as failure; a void setter returns null, which counts as
        // success.
        return runCatching { setter.invoke(player, value) != false }.getOrDefault(false)
    }
}
