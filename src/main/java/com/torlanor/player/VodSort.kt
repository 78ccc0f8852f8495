/*
 * Sorts JSON rows by an index into labels: 1 by added (or last_modified), 2 by year, 3 by rating,
 * 4 by normalized name, and 0 or any other index returns rows unchanged; unreadable values become
 * -1 and sink to the end.
 */
package com.torlanor.player

import org.json.JSONObject

object VodSort {
    val labels = arrayOf(
        "Ordre du fournisseur",
        "Nouveautés ajoutées",
        "Année décroissante",
        "Meilleures notes",
        "Nom A → Z"
    )

    internal fun year(o: JSONObject): Double {
        // The first key holding a 19xx or 20xx year wins, e.g. release_date 2014-05-02 gives
        // 2014.0.
        return sequenceOf("year", "release_year", "releaseDate", "release_date", "releasedate")
            .map { o.optString(it) }
            .mapNotNull { Regex("(?:19|20)\\d{2}").find(it)?.value?.toDoubleOrNull() }
            .firstOrNull() ?: -1.0
    }

    internal fun rating(o: JSONObject): Double {
        // A comma decimal such as 7,5 reads as 7.5; otherwise rating_5based is doubled, so 4
        // becomes 8.
        return o.optString("rating").replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0 }
            ?: o.optString("rating_5based").toDoubleOrNull()?.times(2)
            ?: -1.0
    }

    fun sort(rows: List<JSONObject>, order: Int): List<JSONObject> = when (order) {
        1 -> rows.sortedByDescending {
            it.optString("added", it.optString("last_modified")).toDoubleOrNull() ?: -1.0
        }
        2 -> rows.sortedByDescending { year(it) }
        3 -> rows.sortedByDescending { rating(it) }
        4 -> rows.sortedBy { VodFilters.normalize(it.optString("name")) }
        else -> rows
    }
}
