/*
 * Keeps a newest-first list of VOD entries per account and kind in SharedPreferences, as a JSON
 * array string stored under the kind as key. record trims the source to a fixed set of fields and
 * puts it at the front. rows reads the list back and hides entries VodPresentation.allowed rejects
 * at read time, so stored entries can outnumber shown ones.
 */
package com.torlanor.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Local recent VOD items, kept on this device per account and kind.
 */
object VodRecents {
    private fun prefs(c: Context, account: String): SharedPreferences =
        c.getSharedPreferences("vod_recent_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)

    /**
     * A malformed stored string gives an empty list instead of an exception, and array elements
     * that are not objects are skipped.
     */
    fun rows(c: Context, account: String, kind: String): List<JSONObject> = runCatching {
        val arr = JSONArray(prefs(c, account).getString(kind, "[]"))
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { VodPresentation.allowed(c, account, kind, it) }
    }.getOrDefault(emptyList())

    @Synchronized
    @Throws(JSONException::class)
    fun record(c: Context, account: String, kind: String, source: JSONObject) {
        if (kind !in setOf("movie", "series") ||
            !VodPresentation.allowed(c, account, kind, source)) return
        val id = VodPresentation.id(kind, source)
        // Ids that are empty or not all digits are not recorded; for example, "12a" is skipped.
        if (!Regex("[0-9]+").matches(id)) return
        val item = JSONObject()
        listOf("stream_id", "series_id", "name", "stream_icon", "cover", "cover_big",
            "movie_image", "category_id", "category_ids", "rating", "rating_5based", "year",
            "releaseDate", "releasedate", "genre", "container_extension").forEach {
            if (source.has(it)) item.put(it, source.opt(it))
        }
        // Stored entries, unfiltered: the newest item goes first, older copies of it are dropped.
        val current = runCatching {
            val arr = JSONArray(prefs(c, account).getString(kind, "[]"))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }.getOrDefault(emptyList())
        // The new item plus at most 99 older ones caps the list at 100. apply updates the
        // in-memory preferences at once, so the next synchronized call reads this list.
        prefs(c, account).edit()
            .putString(kind, JSONArray(listOf(item) + current
                .filterNot { VodPresentation.id(kind, it) == id }.take(99)).toString())
            .apply()
    }
}
