/*
 * Tracks audio and subtitle choices for a movie or series and reapplies them to a player,
 * defaulting to French audio and subtitles off. Call begin first: it sets active and clears stored
 * choices only when the kind or id changes. mediaOptions turns the choices into language option
 * strings, applyTo selects matching tracks, and choose stores a new choice.
 */
package com.torlanor.player

class VodTrackDefaults {
    private var content = ""
    /**
     * Blocks reentrant applyTo calls, and is cleared in finally even if selection throws.
     */
    private var applying = false
    private var audio: PlayerTrackChoice? = null
    private var subtitles: PlayerTrackChoice? = null
    var active = false
        private set

    fun begin(kind: String, id: String) {
        active = kind == "movie" || kind == "series"
        // The NUL separator keeps different kind and id pairs from producing the same key.
        val next = "$kind\u0000$id"
        if (next == content) return
        content = next
        audio = null
        subtitles = null
    }

    private fun language(title: String): String {
        val parsed = PlaybackPreferences.language(title)
        if (parsed in setOf("fr", "en", "es", "ar")) return parsed
        // A vff or vfq tag marks French only when the parsed language is not one of the four
        // supported.
        return if (Regex("""\b(vff|vfq)\b""").containsMatchIn(VodFilters.normalize(title))) "fr" else parsed
    }

    private fun languages(value: String): String? = when (value) {
        "fr" -> "fr,fre,fra,any"
        "en" -> "en,eng,any"
        "es" -> "es,spa,any"
        "ar" -> "ar,ara,any"
        else -> null
    }

    fun mediaOptions(): List<String> {
        if (!active) return emptyList()
        // With no stored audio, French is requested; a stored track in an unsupported language
        // emits no audio option.
        val wantedAudio = audio?.let { languages(language(it.title)) } ?: if (audio == null) languages("fr") else null
        val wantedSubtitles = subtitles?.takeIf { it.id != "-1" }?.let {
            // Subtitles replace any with none, e.g. en,eng,none; no choice or id -1 gives none.
            languages(language(it.title))?.replace(",any", ",none")
        } ?: "none"
        return listOfNotNull(wantedAudio?.let { ":audio-language=$it" }, ":sub-language=$wantedSubtitles")
    }

    private fun remembered(choices: List<PlayerTrackChoice>, choice: PlayerTrackChoice): String? {
        // Falls back from the same id and title, to the same title, to the same supported
        // language, then to the id alone; a supported language without a match yields null.
        if (choice.id == "-1") return "-1"
        val expected = VodFilters.normalize(choice.title)
        choices.firstOrNull { it.id == choice.id && VodFilters.normalize(it.title) == expected }?.let { return it.id }
        choices.firstOrNull { VodFilters.normalize(it.title) == expected }?.let { return it.id }
        val language = language(choice.title)
        if (language in setOf("fr", "en", "es", "ar")) {
            return choices.firstOrNull { language(it.title) == language }?.id
        }
        return choices.firstOrNull { it.id == choice.id }?.id
    }

    private fun frenchAudio(choices: List<PlayerTrackChoice>): String? {
        val french = choices.filter { language(it.title) == "fr" }
        val secondaryMarker = Regex("""\b(commentary|commentaire|commentaires|audiodescription|audio description|descriptive|malvoyants?)\b""")
        // Prefers French tracks not marked as commentary or audio description, else the first
        // French track.
        return french.firstOrNull { !secondaryMarker.containsMatchIn(VodFilters.normalize(it.title)) }?.id
            ?: french.firstOrNull()?.id
    }

    fun applyTo(player: Any) {
        if (!active || applying) return
        applying = true
        try {
            for (isAudio in listOf(true, false)) {
                val choices = PlayerTrackSelector.choices(player, isAudio)
                val stored = if (isAudio) audio else subtitles
                // A null target leaves the current track unchanged.
                val desired = if (stored != null) remembered(choices, stored)
                    else if (isAudio) frenchAudio(choices) else "-1"
                if (desired != null && PlayerTrackSelector.selected(player, isAudio) != desired) {
                    PlayerTrackSelector.select(player, isAudio, desired)
                }
            }
        } finally {
            applying = false
        }
    }

    fun remembers(isAudio: Boolean) = (if (isAudio) audio else subtitles) != null

    fun choose(player: Any, isAudio: Boolean, choice: PlayerTrackChoice): Boolean {
        if (!active) return PlayerTrackSelector.select(player, isAudio, choice.id)
        val previous = if (isAudio) audio else subtitles
        if (isAudio) audio = choice else subtitles = choice
        return PlayerTrackSelector.select(player, isAudio, choice.id).also { ok ->
            if (!ok) if (isAudio) audio = previous else subtitles = previous
        }
    }
}
