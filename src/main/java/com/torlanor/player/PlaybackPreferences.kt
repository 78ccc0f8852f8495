/*
 * Keeps per-account playback options in a file named after the account, and matches remembered
 * track languages against offered tracks. Track titles are reduced to a language code by
 * language(), and preferred() looks up the first track whose code equals the saved one.
 */
package com.torlanor.player

import android.content.Context

internal object PlaybackPreferences {
    private fun prefs(c: Context, account: String) =
        c.getSharedPreferences("playback_options_$account", Context.MODE_PRIVATE)

    fun autoNext(c: Context, account: String): Boolean = prefs(c, account).getBoolean("auto_next", true)

    fun setAutoNext(c: Context, account: String, enabled: Boolean) {
        prefs(c, account).edit().putBoolean("auto_next", enabled).apply()
    }

    fun track(c: Context, account: String, audio: Boolean): String? =
        prefs(c, account).getString(if (audio) "audio" else "subtitle", null)

    fun saveTrack(c: Context, account: String, audio: Boolean, value: String) {
        prefs(c, account).edit().putString(if (audio) "audio" else "subtitle", value).apply()
    }

    /**
     * A normalized title containing the word eng maps to en; a title matching no pattern is
     * returned in its normalized form.
     */
    fun language(name: String): String {
        val value = VodFilters.normalize(name)
        return when {
            Regex("""\b(fr|fra|fre|french|francais|francaise|vf)\b""").containsMatchIn(value) -> "fr"
            Regex("""\b(en|eng|english|anglais)\b""").containsMatchIn(value) -> "en"
            Regex("""\b(es|spa|spanish|espagnol)\b""").containsMatchIn(value) -> "es"
            Regex("""\b(ar|ara|arabic|arabe)\b""").containsMatchIn(value) -> "ar"
            else -> value
        }
    }

    /**
     * Returns null when nothing is saved, -1 for a saved off choice, and otherwise the id of the
     * first matching track or null.
     */
    fun preferred(choices: List<PlayerTrackChoice>, saved: String?): String? {
        if (saved == null) return null
        if (saved == "off") return "-1"
        return choices.firstOrNull { language(it.title) == saved }?.id
    }
}
