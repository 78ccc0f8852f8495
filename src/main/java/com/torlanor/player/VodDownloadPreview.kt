/*
 * Filters a stream of received VOD items against the observer's search criteria, keeping at most
 * 120 matches keyed by canonical variant, and pushes progress snapshots to the observer. Each call
 * to received counts the item, tests it and may publish an update. When the observer's criteria
 * have changed, it clears the matches, calls flush, and rebuilds them by re-reading the spool file
 * as one JSON object per line. finish publishes the final state.
 */
package com.torlanor.player

import android.content.Context
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class VodDownloadPreview(
    private val context: Context,
    private val account: String,
    private val kind: String,
    private val observer: VodDownloadObserver?,
) {
    private var criteria = observer?.criteria?.invoke() ?: VodSearchCriteria()
    private val found = LinkedHashMap<String, JSONObject>()
    private var scanned = 0
    private var last = 0L

    private fun accept(item: JSONObject) {
        // Stop collecting once 120 matches are held.
        if (found.size >= 120) return
        val id = VodPresentation.id(kind, item)
        if (criteria.title.isNotBlank() && !VodFilters.normalize(item.optString("name")).contains(VodFilters.normalize(criteria.title))) return
        val year = VodSearchKeys.year(item)
        val credit = criteria.credits.firstOrNull {
            it.id == item.optString("tmdb").ifBlank { item.optString("tmdb_id") } ||
                (it.year.isNotBlank() && it.year == year && it.title == VodSearchKeys.title(kind, item.optString("name")))
        }
        // The actor filter passes if the id is listed in actorIds, a credit matched, or the
        // displayed names match.
        if (criteria.actor.isNotBlank() && id !in criteria.actorIds && credit == null && !ActorNames.matches(ActorNames.display(item), criteria.actor)) return
        if (criteria.year.isNotBlank() && year != criteria.year && id !in criteria.yearIds && credit?.year != criteria.year) return
        val catalog = VodCatalog.Policy.read(context, account, kind)
        val authorization = ContentAccess.ids(item)
        // A blocked catalog rejects everything, and a known catalog rejects items with no access
        // ids.
        if (catalog.blocked || catalog.known && authorization.isEmpty()) return
        if (authorization.any(catalog.excluded::contains)) return
        // putIfAbsent keeps the first item seen for each canonical key.
        if (VodPresentation.allowed(context, account, kind, item)) found.putIfAbsent(CatalogVariants.canonical(kind, item), item)
    }

    fun received(item: JSONObject, spool: File, flush: () -> Unit) {
        scanned++
        if (observer == null) return
        val wasEmpty = found.isEmpty()
        accept(item)
        val now = System.nanoTime()
        // Skip updates within 350 ms of the last one, except when this item produced the first
        // match: wasEmpty true and found now non-empty makes the condition false.
        if (last != 0L && now - last < 350_000_000L && (!wasEmpty || found.isEmpty())) return
        val latest = observer.criteria()
        if (latest != criteria) {
            criteria = latest
            found.clear()
            flush()
            spool.useLines { lines ->
                for (line in lines) {
                    // Interrupting the thread aborts the rebuild with CancellationException.
                    if (Thread.currentThread().isInterrupted) throw CancellationException()
                    if (found.size >= 120) break
                    accept(JSONObject(line))
                }
            }
        }
        last = now
        observer.update(VodDownloadProgress(scanned, found.values.toList(), criteria.title))
    }

    fun finish() {
        observer?.update?.invoke(VodDownloadProgress(scanned, found.values.toList(), criteria.title))
    }
}
