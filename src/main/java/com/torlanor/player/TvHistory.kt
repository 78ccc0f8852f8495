/*
 * Stores recently watched Live channels per account in shared preferences. record puts a row at
 * the front and rows reads the list back, and both pass entries through allowed, so channels
 * blocked by parental control or sitting in a hidden folder are neither added nor returned.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Recently watched Live channels, stored per account. */
object TvHistory {
    private fun prefs(c: Context, account: String) =
        c.getSharedPreferences("tv_history_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)
    fun allowed(c: Context, account: String, item: JSONObject): Boolean =
        !ParentalControl.protectItem(c, account, "live", item) && ContentAccess.ids(item).none {
            FolderPreferences.isHidden(c, account, "live", it)
        }
    fun rows(c: Context, account: String) = runCatching {
        JSONArray(prefs(c, account).getString("items", "[]"))
    }.getOrDefault(JSONArray()).let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }
        .filter { allowed(c, account, it) }
    fun record(c: Context, account: String, id: String, title: String, ids: JSONArray) {
        if (account.isBlank() || !id.matches(Regex("[0-9]+"))) return
        val row = JSONObject().put("stream_id", id).put("name", title.take(200)).put("category_ids", ids)
        if (!allowed(c, account, row)) return
        // Newest first, without duplicates, capped at 30 entries.
        val items = listOf(row) + rows(c, account).filter { it.optString("stream_id") != id }
        prefs(c, account).edit().putString("items", JSONArray(items.take(30)).toString()).apply()
    }
    fun clear(c: Context, account: String) = prefs(c, account).edit().clear().apply()
}
