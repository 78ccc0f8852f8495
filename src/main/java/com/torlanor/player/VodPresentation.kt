/*
 * Builds what the VOD screens show from catalogue JSON. info merges a detail response with its
 * list row into a VodInfo, and groups puts the fixed history and all entries ahead of the
 * account's sorted categories. filter keeps rows that pass allowed and whose normalized name
 * contains the query, then sorts them with VodSort.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONObject
import java.util.Locale

object VodPresentation {
    /**
     * Series rows are keyed by series_id and all other kinds by stream_id.
     */
    fun id(kind: String, item: JSONObject) = item.optString(if (kind == "series") "series_id" else "stream_id")

    fun allowed(c: Context, account: String, kind: String, item: JSONObject): Boolean {
        // A row is refused outright when the account is not the session's current one, or when
        // ContentAccess blocks it.
        if (account != ParentalSession.currentAccount() || ContentAccess.blocked(c, kind, item)) return false
        val itemIds = ContentAccess.ids(item)
        if (itemIds.any { FolderPreferences.isHidden(c, account, kind, it) }) return false
        // An item with no ids passes only while no folder of this kind is hidden for the account.
        return itemIds.isNotEmpty() || !FolderPreferences.anyHidden(c, account, kind)
    }

    fun info(source: JSONObject, data: JSONObject = JSONObject()): VodInfo {
        // Picks the first candidate that is not blank, "null" or "0", else an empty string.
        fun value(vararg candidates: String) = candidates.firstOrNull { it.isNotBlank() && it != "null" && it != "0" }.orEmpty()
        fun Collection<String>.httpImage() = firstOrNull { it.startsWith("https://", true) || it.startsWith("http://", true) }
        val info = data.optJSONObject("info") ?: JSONObject()
        val movie = data.optJSONObject("movie_data") ?: JSONObject()
        // Keys are tried in order; for each key the info, source and movie objects are checked, arrays included
        fun image(vararg keys: String) = keys.firstNotNullOfOrNull { key -> listOf(info, source, movie).firstNotNullOfOrNull { json -> (json.optJSONArray(key)?.let { array -> (0 until array.length()).map(array::optString) } ?: listOf(json.optString(key))).httpImage() } }.orEmpty()
        // For each key, info wins over source, then movie, so any name beats any title.
        fun getInfo(vararg keys: String) = value(*keys.flatMap { key -> listOf(info.optString(key), source.optString(key), movie.optString(key)) }.toTypedArray())
        val yearRegex = Regex("(?:19|20)\\d{2}")
        val year = yearRegex.find(getInfo("year", "release_year", "releasedate", "releaseDate", "release_date"))?.value.orEmpty()
        // Comma decimals are accepted. A 5-based rating is doubled, so "3,5" gives 7.0 when rating
        // is missing or outside 0 to 10.
        val rating = getInfo("rating").replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..10.0 }
            ?: getInfo("rating_5based").replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..5.0 }?.times(2)
        val seconds = getInfo("duration_secs").toLongOrNull()?.takeIf { it > 0 }
        // For example, 5400 seconds is 90 minutes, which becomes "1 h 30 min".
        val duration = seconds?.let {
            val minutes = it / 60
            (if (minutes >= 60) "${minutes / 60} h " else "") + "${minutes % 60} min"
        } ?: getInfo("duration").take(30)
        val title = getInfo("name", "title").ifBlank { source.optString("name", source.optString("title", "Sans titre")) }
        // Only the present parts are joined, with a French decimal comma, as in "7,0 / 10 · 2019".
        val meta = listOfNotNull(rating?.let { String.format(Locale.FRANCE, "%.1f / 10", it) }, year.takeIf(String::isNotBlank), duration.takeIf(String::isNotBlank), getInfo("genre").takeIf(String::isNotBlank)).joinToString(" · ")
        return VodInfo(title, meta, getInfo("cast", "actors"), getInfo("director"), getInfo("plot", "description", "overview"), image("cover_big", "movie_image", "cover", "stream_icon"), image("backdrop_path", "backdrop", "background"), VodTrailer.from(source, data))
    }

    /**
     * The query also matches against the fixed history and all labels, so they can be filtered
     * out.
     */
    fun groups(c: Context, account: String, kind: String, rows: List<JSONObject>, query: String = "") = (listOf(VodGroup("history", "Historique"), VodGroup("all", if (kind == "movie") "Tous les films" else "Toutes les séries")) +
        FolderPreferences.sorted(c, account, kind, rows).map { VodGroup(it.optString("category_id"), it.optString("category_name"), it) })
        .filter { query.isBlank() || VodFilters.normalize(it.label).contains(VodFilters.normalize(query)) }

    fun filter(c: Context, account: String, kind: String, rows: List<JSONObject>, query: String, order: Int): List<JSONObject> {
        return VodSort.sort(rows.filter { allowed(c, account, kind, it) && (query.isBlank() || VodFilters.normalize(it.optString("name")).contains(VodFilters.normalize(query))) }, order)
    }
}
