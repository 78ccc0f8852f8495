/*
 * Searches one account's live channels, replays, movies and series for a normalized term, in two
 * phases. catalogs() reads category and stream lists once and fills a queue of archive-capable
 * channels. replayBatch() then walks that queue a slice at a time through guide requests to find
 * finished programmes. Hits go into insertion-ordered maps per kind, keyed by id and capped at
 * maxPerKind, next to sets of failed and capped kinds. snapshot() copies that shared state for
 * display at any moment, and active() is checked around the network steps so the run can stop.
 */
package com.torlanor.player

import android.content.Context
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal class GlobalSearchRun(
    private val context: Context,
    private val account: String,
    term: String,
    private val request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String,
    private val active: () -> Boolean,
    private val connection: ((HttpURLConnection?) -> Unit)? = null,
    private val maxPerKind: Int = 500,
    private val catalogue: ((String, JSONObject, ((HttpURLConnection?) -> Unit)?, () -> Boolean) -> List<JSONObject>)? = null,
    private val progressiveCatalogue: ((String, JSONObject, ((HttpURLConnection?) -> Unit)?, () -> Boolean, VodDownloadObserver) -> List<JSONObject>?)? = null,
) {
    /**
     * Normalized once, so every matches() call compares normalized text against the same needle.
     */
    private val query = VodFilters.normalize(term.trim())
    /**
     * Buckets exist only for the kinds kept in labels, that is, the kinds the edition allows.
     */
    private val found = labels.keys.associateWith { linkedMapOf<String, GlobalSearchHit>() }
    private val failures = linkedSetOf<String>()
    private val limited = linkedSetOf<String>()
    private val replayChannels = linkedMapOf<String, JSONObject>()
    /**
     * Stays empty until catalogs() finishes, so replayBatch() before then does nothing.
     */
    private var replayQueue = emptyList<JSONObject>()
    /**
     * Index of the next replay channel to query; it only moves forward.
     */
    private var cursor = 0

    /**
     * Copies the maps and sets so later additions do not change a snapshot already handed out;
     * cursor and queue size give replay progress.
     */
    fun snapshot() = GlobalSearchSnapshot(
        found.mapValues { it.value.values.toList() },
        failures.toSet(),
        limited.toSet(),
        cursor,
        replayQueue.size,
    )

    private fun check() {
        if (!active()) throw CancellationException("Recherche interrompue.")
    }

    /**
     * Substring test, so a query of "ab" matches any normalized name containing "ab".
     */
    private fun matches(value: String) = VodFilters.normalize(value).contains(query)

    /**
     * Fetches a catalog action and keeps only the object entries of the returned array, silently
     * dropping nulls and non-objects.
     */
    private fun rows(body: JSONObject): List<JSONObject> {
        check()
        val response = request("/api/catalog", body, connection)
        check()
        val array = JSONArray(response)
        return buildList { for (index in 0 until array.length()) array.optJSONObject(index)?.let(::add) }
    }

    /**
     * An item is hidden if access is blocked or any of its folder ids is hidden; replay items are
     * also hidden when that folder is hidden under live.
     */
    private fun visible(kind: String, item: JSONObject): Boolean {
        if (ContentAccess.blocked(context, kind, item)) return false
        return ContentAccess.ids(item).none {
            FolderPreferences.isHidden(context, account, kind, it) ||
                (kind == "replay" && FolderPreferences.isHidden(context, account, "live", it))
        }
    }

    /**
     * Keeps the preference order of the categories and drops the hidden ones.
     */
    private fun folders(kind: String, items: List<JSONObject>) =
        FolderPreferences.sorted(context, account, kind, items)
            .filter { visible(kind, it) }

    /**
     * The duplicate check comes before the cap, so finding a known item again never marks the kind
     * as limited.
     */
    private fun add(kind: String, key: String, item: JSONObject, programme: JSONObject? = null) {
        val target = found.getValue(kind)
        if (key in target) return
        // With maxPerKind 500, the 501st distinct hit marks the kind limited and is dropped.
        if (target.size >= maxPerKind) {
            limited += kind
            return
        }
        target[key] = GlobalSearchHit(kind, item, programme)
    }

    /**
     * Cancellation and statuses 401 and 499 abort the whole run; any other error only marks this
     * kind as failed so the other kinds continue.
     */
    private fun failed(kind: String, error: Exception) {
        if (error is CancellationException || error is BackendError &&
            error.status == 401 || error is BackendError && error.status == 499
        ) throw error
        failures += kind
    }

    fun catalogs(progress: (String) -> Unit) {
        // Shorter queries throw IllegalArgumentException before any request.
        require(query.length >= 2)
        if (AppEdition.allows("live")) try {
            val liveCategories = rows(JSONObject().put("action", "get_live_categories"))
            // The same category list is filtered under the live and the replay preferences, since
            // replay folders mirror live ones.
            val displayedLiveIds = folders("live", liveCategories).map { it.optString("category_id") }.toSet()
            val displayedReplayIds = folders("replay", liveCategories).map { it.optString("category_id") }.toSet()
            val allowedCategories = liveCategories.filter {
                it.optString("category_id") in displayedLiveIds || it.optString("category_id") in displayedReplayIds
            }
            // When no category is shown in either view, the stream list is not fetched at all.
            if (allowedCategories.isNotEmpty()) {
                check()
                progress("Chaînes TV et Replay · catalogue local")
                try {
                    val channels = rows(JSONObject().put("action", "get_live_streams"))
                    channels.forEach { channel ->
                        check()
                        // With a single category, channels without a folder are placed in it so
                        // the folder tests below can accept them.
                        if (liveCategories.size == 1 && ContentAccess.ids(channel).isEmpty()) {
                            ContentAccess.withFolder(channel, liveCategories[0].optString("category_id"))
                        }
                        val ids = ContentAccess.ids(channel)
                        val channelId = channel.optString("stream_id")
                        // Non-numeric ids are skipped because ids serve as hit keys and guide
                        // requests.
                        if (!channelId.matches(Regex("[0-9]+"))) return@forEach
                        // A channel without folder only counts when every folder is displayed.
                        val liveAllowed = displayedLiveIds.isNotEmpty() &&
                            visible("live", channel) &&
                            (ids.any { it in displayedLiveIds } ||
                                ids.isEmpty() && displayedLiveIds.size == liveCategories.size)
                        if (liveAllowed && matches(channel.optString("name"))) add("live", channelId, channel)
                        val replayAllowed = displayedReplayIds.isNotEmpty() &&
                            visible("replay", channel) &&
                            (ids.any { it in displayedReplayIds } ||
                                ids.isEmpty() && displayedReplayIds.size == liveCategories.size)
                        // A channel has an archive when tv_archive is 1 or it has a positive
                        // archive duration.
                        if (replayAllowed && (channel.optInt("tv_archive") == 1 ||
                                channel.optInt("tv_archive_duration") > 0)
                        ) {
                            // Queued for programme search even if its name does not match; the
                            // first copy of an id wins.
                            replayChannels.putIfAbsent(channelId, channel)
                            if (matches(channel.optString("name"))) add("replay", "channel:$channelId", channel)
                        }
                    }
                } catch (error: Exception) {
                    // Both kinds come from one stream list, so a failure here counts against live
                    // and replay.
                    failed("live", error)
                    failures += "replay"
                }
            }
        } catch (error: Exception) {
            failed("live", error)
            failures += "replay"
        }

        listOf("movie", "series").filter { AppEdition.allows(it) }.forEach { kind ->
            check()
            try {
                val categories = folders(
                    kind,
                    rows(
                        JSONObject().put(
                            "action",
                            if (kind == "movie") "get_vod_categories" else "get_series_categories",
                        ),
                    ),
                )
                // No visible category means the kind is skipped without being recorded as failed.
                if (categories.isEmpty()) return@forEach
                check()
                progress("${labels[kind]} · recherche dans le catalogue local")
                val requestBody = JSONObject()
                    .put("action", if (kind == "movie") "get_vod_streams" else "get_series")
                    .apply { if (catalogue != null || progressiveCatalogue != null) put("_local_search", query) }
                // Partial downloads are scanned with the same filters; the de-duplication in add()
                // stops the final pass from entering them twice.
                val observer = VodDownloadObserver(
                    { VodSearchCriteria(query) },
                    {
                        check()
                        it.items.forEach { item ->
                            val key = item.optString(if (kind == "movie") "stream_id" else "series_id")
                            if (key.matches(Regex("[0-9]+")) && visible(kind, item) &&
                                matches(item.optString("name"))
                            ) add(kind, key, item)
                        }
                        progress("${labels[kind]} · ${it.receivedLabel} · résultats provisoires")
                    },
                )
                // Source order is progressive catalogue, then plain catalogue, then a direct
                // request; a null progressive result falls back too.
                val allItems = progressiveCatalogue?.invoke(
                    kind,
                    requestBody,
                    connection,
                    active,
                    observer,
                ) ?: catalogue?.invoke(kind, requestBody, connection, active) ?: rows(requestBody)
                var items: List<JSONObject> = allItems
                try {
                    // A Rows result is narrowed to the query first, which yields a second object
                    // that also needs closing.
                    items = if (allItems is VodCatalog.Rows) allItems.filtered(query, 0, active) else allItems
                    for (item in items) {
                        check()
                        if (categories.size == 1 && ContentAccess.ids(item).isEmpty()) {
                            ContentAccess.withFolder(item, categories[0].optString("category_id"))
                        }
                        val key = item.optString(if (kind == "movie") "stream_id" else "series_id")
                        if (key.matches(Regex("[0-9]+")) && visible(kind, item) && matches(item.optString("name"))) {
                            add(kind, key, item)
                        }
                        // Once the cap is hit, the rest of the catalogue is no longer scanned.
                        if (kind in limited) break
                    }
                } finally {
                    // The filtered view is closed only when it is a different object, so the
                    // source is not closed twice.
                    if (items !== allItems && items is VodCatalog.Rows) items.close()
                    if (allItems is VodCatalog.Rows) allItems.close()
                }
            } catch (error: Exception) {
                failed(kind, error)
            }
        }
        // Sorting on a boolean puts channels whose name matches first; the stable sort keeps the
        // original order within each group.
        replayQueue = replayChannels.values.sortedByDescending { matches(it.optString("name")) }
        progress("Catalogues consultés")
    }

    fun replayBatch(size: Int = 40, progress: (String) -> Unit) {
        // The batch size is clamped to 1..100; with cursor 80, size 40 and 100 channels, end is
        // 100.
        val end = minOf(replayQueue.size, cursor + size.coerceIn(1, 100))
        while (cursor < end && "replay" !in limited) {
            check()
            val channel = replayQueue[cursor]
            progress("Programmes Replay · chaîne ${cursor + 1}/${replayQueue.size}")
            try {
                check()
                val response = JSONObject(
                    request(
                        "/api/guide",
                        JSONObject().put("stream_id", channel.optString("stream_id")),
                        connection,
                    ),
                )
                check()
                // A reply without an events array counts as a replay failure for this channel.
                val events = response.optJSONArray("events") ?: error("Guide indisponible")
                val now = System.currentTimeMillis() / 1000
                for (index in 0 until events.length()) {
                    check()
                    val programme = events.optJSONObject(index) ?: continue
                    val start = programme.optLong("start")
                    val stop = programme.optLong("end")
                    // Only programmes that have already ended, are marked replayable, match the
                    // title and whose channel is still visible become hits; the start time in the
                    // key keeps reruns with the same id apart.
                    if (start > 0 && stop > start && stop <= now && programme.optBoolean("replay_available") &&
                        matches(programme.optString("title")) && visible("replay", channel)
                    ) add(
                        "replay",
                        "event:${channel.optString("stream_id")}:${programme.optString("id")}:$start",
                        channel,
                        programme,
                    )
                }
            } catch (error: Exception) {
                failed("replay", error)
            }
            // The cursor advances even after a failure, so a failing channel is not retried on the
            // next batch.
            cursor += 1
            progress("Programmes Replay · $cursor/${replayQueue.size} chaînes consultées")
        }
    }

    companion object {
        /**
         * The order of this map sets the order of the hit buckets in found and in snapshots.
         */
        val labels = linkedMapOf(
            "live" to "Chaînes TV",
            "replay" to "Replay",
            "movie" to "Films",
            "series" to "Séries",
        ).filterKeys { AppEdition.allows(it) }
    }
}
