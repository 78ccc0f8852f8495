/*
 * Accent-insensitive text matching and release-year extraction for VOD filtering.
 */
package com.torlanor.player

import java.text.Normalizer
import java.util.Locale

object VodFilters {
    private val marks = Regex("\\p{M}+")
    private val releaseYearPattern = Regex("(?<!\\d)(?:18|19|20|21)\\d{2}(?!\\d)")

    fun normalize(value: String): String {
        // NFD splits accented letters into base letter plus combining marks, which are then
        // removed, so "Amélie" becomes "amelie".
        return Normalizer.normalize(value, Normalizer.Form.NFD).replace(marks, "").lowercase(Locale.ROOT)
    }

    fun matches(title: String, actors: String, year: String, nameQuery: String, actorQuery: String, yearQuery: String): Boolean =
        (nameQuery.isBlank() || normalize(title).contains(normalize(nameQuery))) &&
            (actorQuery.isBlank() || actors.isNotBlank() && normalize(actors).contains(normalize(actorQuery))) &&
            (yearQuery.isBlank() || year == yearQuery)

    /**
     * Returns the first 1800–2199 year not touching other digits, for example "2049" from "Runner
     * 2049 (1982)", else empty.
     */
    fun releaseYear(vararg values: String): String = values.firstNotNullOfOrNull { releaseYearPattern.find(it)?.value }.orEmpty()
}
