/*
 * Remembers the last live channel for each account in shared preferences, keyed by
 * CatalogCache.hash(account) and stored as the trimmed copy from safeItem. record is called once a
 * preview starts playing. read returns that channel, or else the first TvHistory row, and both
 * must pass autoAllowed.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal object LastChannelStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("last_channel_v25", Context.MODE_PRIVATE)

    /**
     * Returns null unless stream_id is all digits, empty included. Otherwise it builds a copy: the
     * name is cut to 200 chars, and the icon is the first http(s) value among three keys, cut to
     * 2000 chars, or empty.
     */
    fun safeItem(item: JSONObject): JSONObject? {
        val id = item.optString("stream_id")
        if (!id.matches(Regex("[0-9]+"))) return null
        val icon =
            listOf("stream_icon", "icon", "logo").asSequence().map(item::optString)
                .firstOrNull { it.startsWith("https://") || it.startsWith("http://") }.orEmpty()
        return JSONObject()
            .put("stream_id", id)
            .put("name", item.optString("name").take(200))
            .put("category_ids", JSONArray(ContentAccess.ids(item)))
            .put("stream_icon", icon.take(2_000))
    }

    fun autoAllowed(context: Context, account: String, item: JSONObject) =
        account.isNotBlank() && TvHistory.allowed(context, account, item)

    fun record(context: Context, account: String, source: JSONObject) {
        val item = safeItem(source) ?: return
        if (!autoAllowed(context, account, item)) return
        prefs(context).edit()
            .putString(CatalogCache.hash(account), item.toString()).apply()
    }

    /**
     * Stored JSON that fails to parse, or is no longer allowed, falls through to history. If
     * neither source qualifies, the result is null.
     */
    fun read(context: Context, account: String) =
        runCatching {
            prefs(context).getString(CatalogCache.hash(account), null)?.let(::JSONObject)
        }.getOrNull()?.takeIf { autoAllowed(context, account, it) }
            ?: TvHistory.rows(context, account).firstOrNull()?.let(::safeItem)
                ?.takeIf { autoAllowed(context, account, it) }
}
