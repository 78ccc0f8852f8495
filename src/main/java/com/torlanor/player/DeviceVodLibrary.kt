/*
 * Loads and searches the movie or series catalog through VodCatalog, running each call inside
 * VodTransferBudget. Remote data is either streamed from a direct backend session or read as a
 * whole response from the catalog endpoint. Load and search hand VodCatalog a callback that
 * schedules a throttled background revalidation on a two-thread daemon pool. refreshNow forces a
 * refresh on the caller's thread. A queued background refresh checks that the cache scope and
 * session token still match the values captured when it was scheduled.
 */
package com.torlanor.player

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import java.io.Reader
import java.io.StringReader
import java.net.HttpURLConnection
import java.util.concurrent.Executors

internal object DeviceVodLibrary {
    /**
     * Maps owner|kind|category keys to the time, in epoch milliseconds, when a background refresh
     * was last scheduled.
     */
    private val refreshes = ConcurrentHashMap<String, Long>()
    private val worker = Executors.newFixedThreadPool(2) { task ->
        Thread(task, "vod-library-refresh").apply { isDaemon = true }
    }

    private fun fetch(
        body: JSONObject,
        connection: (HttpURLConnection?) -> Unit,
        request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String,
        consume: (Reader) -> Unit,
    ) {
        // With a direct session the body is streamed into consume; otherwise request returns the
        // whole response as a String, which is wrapped in a reader and closed after consume.
        if (BackendClient.hasDirectSession()) BackendClient.streamVod(body, connection, consume)
        else StringReader(request("/api/catalog", body, connection)).use(consume)
    }

    private fun revalidate(
        context: Context,
        kind: String,
        body: JSONObject,
        request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String,
    ) {
        // Owner and token are captured now so the validity check can compare them with the current
        // values when the task runs.
        val owner = CatalogCache.scope()
        val session = BackendClient.token
        val category = body.optString("category_id")
        val key = "$owner|$kind|$category"
        val now = System.currentTimeMillis()
        // Each scope/kind/category is refreshed in the background at most every 15 minutes;
        // once the table grows, entries older than a week are dropped.
        synchronized(refreshes) {
            // The check and the write share one lock, so two concurrent callers cannot both
            // schedule the same key.
            if (now - (refreshes[key] ?: 0L) < 15 * 60_000L) return
            // Pruning runs only above 128 keys and removes only entries older than a week, so the
            // map can still hold more than 128 keys.
            if (refreshes.size > 128) refreshes.entries.removeAll { now - it.value > 7 * 86_400_000L }
            refreshes[key] = now
        }
        // Any exception from the background refresh is caught and discarded, so it never reaches
        // the caller.
        worker.execute {
            try {
                VodTransferBudget.run(null, { owner == CatalogCache.scope() && session == BackendClient.token }) { lease, valid ->
                    VodCatalog.load(
                        context,
                        kind,
                        body,
                        true,
                        valid,
                    ) { consume ->
                        val refresh = JSONObject(body.toString()).put("_refresh", true)
                        // The body is copied before _refresh is added, so the shared body stays
                        // unchanged.
                        fetch(refresh, lease, request, consume)
                    }.close()
                }
            } catch (_: Exception) {
            }
        }
    }

    internal fun refreshNow(
        context: Context,
        kind: String,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String =
            BackendClient::request,
    ) {
        // Kind "movie" selects VOD streams and any other kind selects series; no category is set,
        // so the whole list is refreshed and the result is closed at once.
        val body = JSONObject().put("action", if (kind == "movie") "get_vod_streams" else "get_series")
        VodTransferBudget.run(connection, valid) { lease, active ->
            VodCatalog.load(context, kind, body, true, active) { consume ->
                val refresh = JSONObject(body.toString()).put("_refresh", true)
                fetch(refresh, lease, request, consume)
            }.close()
        }
    }

    fun search(
        context: Context,
        kind: String,
        criteria: VodSearchCriteria,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String,
    ): VodCatalog.Rows = search(context, kind, criteria, connection, valid, null, request)

    fun search(
        context: Context,
        kind: String,
        criteria: VodSearchCriteria,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        observer: VodDownloadObserver?,
        request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String,
    ): VodCatalog.Rows {
        val body = JSONObject().put("action", if (kind == "movie") "get_vod_streams" else "get_series")
        // Searches without forcing a refresh and passes VodCatalog a revalidate callback built on
        // the application context.
        return VodTransferBudget.run(connection, valid) { lease, active ->
            VodCatalog.search(
                context,
                kind,
                body,
                false,
                active,
                criteria,
                observer,
                { revalidate(context.applicationContext, kind, body, request) },
            ) { consume -> fetch(body, lease, request, consume) }
        }
    }

    fun load(
        context: Context,
        kind: String,
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String,
    ): VodCatalog.Rows = load(context, kind, body, connection, valid, null, request)

    fun load(
        context: Context,
        kind: String,
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        observer: VodDownloadObserver?,
        request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String,
    ): VodCatalog.Rows {
        // The caller's body is copied before _local_search is taken out into search, so the
        // caller's object is not modified.
        val body = JSONObject(body.toString())
        val search = body.optString("_local_search")
        body.remove("_local_search")
        // The local catalog gets the query without "_refresh"; the remote fetch keeps it when forced.
        val query = JSONObject(body.toString())
        val forceRefresh = query.optBoolean("_refresh")
        query.remove("_refresh")
        return VodTransferBudget.run(connection, valid) { lease, active ->
            VodCatalog.load(
                context, kind, query, forceRefresh, active, search, observer,
                { revalidate(context.applicationContext, kind, query, request) },
            ) { consume ->
                val remote = if (forceRefresh) body else query
                fetch(remote, lease, request, consume)
            }
        }
    }
}
