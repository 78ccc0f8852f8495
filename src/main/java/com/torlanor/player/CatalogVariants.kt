/*
 * Collapses catalog list responses into one entry per title with its variants, and caches entries
 * for later lookup. present parses a raw list, applies corrections, caches each item, drops
 * blocked or hidden ones, then groups the rest by canonical key. find and fallback read the same
 * caches. Every entry point calls ensureScope first, so a change of account, server or revision
 * empties all caches before they are used.
 */
package com.torlanor.player

import android.content.Context
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object CatalogVariants {
    private val catalog = mutableMapOf<String, JSONObject>()
    // Access-ordered cache of movie/series entries, capped at 512 by evicting the least recently used.
    private val vod = object : LinkedHashMap<String, JSONObject>(512, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>) = size > 512
    }
    /**
     * Per canonical live key, the stream ids already tried or returned; it is reset only when the
     * scope changes.
     */
    private val tried = mutableMapOf<String, MutableSet<String>>()
    private var scope = ""
    private val quality = Regex("\\b(4K|UHD|FHD|FULL[ -]?HD|HD|SD|2160P|1080P|720P|480P|HEVC|H265|H264|X265|X264|WEB[ -]?DL|WEBRIP|BLURAY|REMUX)\\b", RegexOption.IGNORE_CASE)
    private val prefix = Regex("^(?:\\[?(?:FR|EN|VF|VO|VOSTFR|MULTI)\\]?\\s*[|:-]\\s*)+", RegexOption.IGNORE_CASE)
    private val language = Regex("\\b(VOSTFR|VOST|MULTI|TRUEFRENCH|FRENCH|VFQ|VFF|VF|VO)\\b", RegexOption.IGNORE_CASE)
    private val year = Regex("\\b(19|20)\\d{2}\\b")
    private val punctuation = Regex("[^a-z0-9]+")
    private val ranks = listOf("\\b(4K|UHD|2160P)\\b", "\\b(FHD|1080P|FULL[ -]?HD)\\b", "\\b(HD|720P)\\b", "\\b(SD|480P)\\b").map { Regex(it, RegexOption.IGNORE_CASE) }

    /**
     * Series use series_id and everything else uses stream_id; a missing field yields an empty id.
     */
    fun id(kind: String, item: JSONObject) = item.optString(if (kind == "series") "series_id" else "stream_id")
    fun canonical(kind: String, item: JSONObject): String {
        var title = quality.replace(item.optString("name"), " ")
        // Live and replay names keep their prefix and turn "+" into "plus"; other kinds lose
        // leading language tags such as "FR | ".
        title = if (kind in listOf("live", "replay")) title.replace("+", " plus ") else prefix.replace(title, "")
        if (kind in listOf("movie", "series")) title = language.replace(title, " ")
        // Uses the first 19xx or 20xx match in the year field, then in the raw name, otherwise an
        // empty string.
        val released = item.optString("year").let { year.find(it)?.value ?: "" }.ifBlank { year.find(item.optString("name"))?.value ?: "" }
        title = year.replace(VodFilters.normalize(title), "")
        return "$kind|${punctuation.replace(title, " ").trim()}|$released"
    }
    fun rank(item: JSONObject): Int {
        val name = item.optString("name")
        // Tiers are tested best first, so "4K HD" ranks 4 rather than 2; the ranks are 4, 3, 2 and
        // 1 for the four tiers, and 0 when no tier matches.
        return ranks.indexOfFirst { it.containsMatchIn(name) }.takeIf { it >= 0 }?.let { 4 - it } ?: 0
    }

    @Synchronized
    private fun ensureScope() {
        val current = "${ParentalSession.currentAccount()}|${BackendClient.serverId}|${BackendClient.revision}"
        // Dropping every cache together keeps ids from one account or server from resolving to
        // another's entries.
        if (scope != current) { scope = current; catalog.clear(); vod.clear(); tried.clear() }
    }

    @Synchronized
    fun remember(kind: String, item: JSONObject) {
        ensureScope()
        if (kind !in setOf("movie", "series")) return
        // Nested versions are stored first, so the outer item wins when it shares an id with one
        // of them.
        item.optJSONArray("_versions")?.let { versions -> for (i in 0 until versions.length()) versions.optJSONObject(i)?.let { vod["$kind:${id(kind, it)}"] = it } }
        vod["$kind:${id(kind, item)}"] = item
    }

    @Synchronized
    fun find(kind: String, id: String): JSONObject? {
        ensureScope()
        return if (kind in setOf("movie", "series")) vod["$kind:$id"] else catalog["$kind:$id"]
    }

    fun present(c: Context, body: JSONObject, raw: String): String {
        val kind = when (body.optString("action")) {
            "get_live_streams" -> "live"; "get_vod_streams" -> "movie"; "get_series" -> "series"; else -> return raw
        }
        ensureScope()
        val account = ParentalSession.currentAccount()
        // Unparseable bodies, like unknown actions, are passed through unchanged.
        val source = runCatching { JSONArray(raw) }.getOrElse { return raw }
        val groups = linkedMapOf<String, MutableList<JSONObject>>()
        for (i in 0 until source.length()) {
            // Stops the whole pass if the thread is interrupted or the account switches partway
            // through.
            if (Thread.currentThread().isInterrupted || ParentalSession.currentAccount() != account) throw CancellationException()
            val item = source.optJSONObject(i) ?: continue
            Experience.correction(kind, id(kind, item))?.let { correction -> listOf("year", "cast").forEach { if (correction.optString(it).isNotBlank()) item.put(it, correction.getString(it)) } }
            // Caching happens before filtering, so blocked or hidden items can still be found by
            // id; the account recheck under the lock keeps a stale pass from refilling caches.
            synchronized(this) { if (ParentalSession.currentAccount() == account) { if (kind in setOf("movie", "series")) remember(kind, item) else catalog["$kind:${id(kind, item)}"] = item } }
            if (ContentAccess.blocked(c, kind, item) || ContentAccess.ids(item).any { FolderPreferences.isHidden(c, account, kind, it) }) continue
            groups.getOrPut(canonical(kind, item)) { mutableListOf() }.add(item)
        }
        // Each group is a copy of its first item in source order; the stable sort leaves equal
        // ranks in source order.
        return JSONArray(groups.values.map { versions ->
            JSONObject(versions.first().toString()).put("_versions", JSONArray(versions.sortedByDescending { rank(it) }))
        }).toString()
    }

    // Picks the best-ranked untried live stream sharing the same canonical name.
    @Synchronized
    fun fallback(c: Context, id: String): JSONObject? {
        ensureScope()
        // Only ids cached from a live list can fall back; anything else returns null.
        val base = catalog["live:$id"] ?: return null
        val key = canonical("live", base)
        val seen = tried.getOrPut(key) { linkedSetOf() }.apply { add(id) }
        return catalog.values.filter { item ->
            val streamId = item.optString("stream_id")
            // An item qualifies only while it is still the value stored under its own live key,
            // and it must share the base's canonical key. Each hit is added to seen, so repeated
            // calls work through the alternatives until none remain.
            item.has("stream_id") && catalog["live:$streamId"] === item && canonical("live", item) == key &&
                streamId !in seen && !ContentAccess.blocked(c, "live", item) &&
                ContentAccess.ids(item).none { FolderPreferences.isHidden(c, ParentalSession.currentAccount(), "live", it) }
        }.sortedByDescending { rank(it) }.firstOrNull()?.also { seen.add(it.optString("stream_id")) }
    }
}
