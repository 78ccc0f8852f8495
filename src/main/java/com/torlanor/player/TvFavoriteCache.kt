/*
 * Keeps per-account metadata for Live favorites in shared preferences as a JSON array of channel
 * rows. ids turns favorite keys into stream ids, rows filters the saved array to them, and
 * remember merges incoming rows in, keeping earlier values for fields a new row lacks.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Local metadata for Live favorites. */
object TvFavoriteCache {
    private fun prefs(c: Context, account: String) =
        c.getSharedPreferences("tv_favorites_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)
    /**
     * Only keys with the "live:" prefix and an all-digit remainder count, so "live:12" gives "12"
     * while "live:abc" or "vod:12" are dropped.
     */
    fun ids(favorites: Set<String>) =
        favorites.filter { it.startsWith("live:") && it.substringAfter(':').matches(Regex("[0-9]+")) }
            .map { it.substringAfter(':') }.toSet()
    /**
     * Missing or unparseable stored text falls back to an empty array, and entries that are not
     * objects are skipped.
     */
    private fun saved(c: Context, account: String) = runCatching {
        JSONArray(prefs(c, account).getString("channels", "[]"))
    }.getOrDefault(JSONArray()).let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }
    fun rows(c: Context, account: String, favorites: Set<String>): List<JSONObject> = saved(c, account).let { channels ->
        val ids = ids(favorites); channels.filter { it.optString("stream_id") in ids }
    }
    @Synchronized
    fun remember(c: Context, account: String, items: List<JSONObject>, favorites: Set<String>) {
        if (account.isBlank()) return
        val ids = ids(favorites)
        val channels = linkedMapOf<String, JSONObject>()
        // Saved rows that are no longer favorites are dropped here, so the stored list shrinks
        // when favorites are removed.
        saved(c, account).filter { it.optString("stream_id") in ids }
            .forEach { channels[it.optString("stream_id")] = it }
        items.filter { it.optString("stream_id") in ids }.forEach { row ->
            val id = row.optString("stream_id"); val safe = LastChannelStore.safeItem(row) ?: return@forEach
            val old = channels[id]; if (safe.optString("name").isBlank()) safe.put("name", old?.optString("name").orEmpty())
            if (ContentAccess.ids(safe).isEmpty() && old != null) safe.put("category_ids", JSONArray(ContentAccess.ids(old)))
            // The old icon is restored only when the incoming row has none of these keys; a row
            // carrying such a key with a blank value keeps the icon blank.
            if (safe.optString("stream_icon").isBlank() && old != null && listOf("stream_icon", "icon", "logo").none { row.has(it) })
                safe.put("stream_icon", old.optString("stream_icon"))
            listOf("tv_archive", "tv_archive_duration").forEach { field ->
                when {
                    row.has(field) -> safe.put(field, row.optInt(field).coerceAtLeast(0))
                    old?.has(field) == true -> safe.put(field, old.optInt(field))
                }
            }
            channels[id] = safe
        }
        val encoded = JSONArray(channels.values.toList()).toString()
        // Writes only when the encoding changed, which avoids needless preference edits.
        prefs(c, account).let { if (encoded != it.getString("channels", "[]")) it.edit().putString("channels", encoded).apply() }
    }
}
