/*
 * Refreshes cached catalog categories and content on a background executor after startup, one
 * content kind at a time. Each `start` records a generation number and an identity built from the
 * cache scope and the backend token, and the `isCurrent` check compares them on every step, so
 * `cancel` or a change of account or token makes running work stop. Each network connection is
 * published to a shared reference, so `cancel` can disconnect it from another thread. Failures
 * affect only the current kind, and `updated` is called only for kinds that finish while still
 * current.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

class StartupContentRefresh(
    private val context: Context,
    private val executor: Executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "startup-content").apply { isDaemon = true }
    },
    private val refresh: ((String, (HttpURLConnection?) -> Unit, () -> Boolean) -> Unit)? = null
) {
    // Volatile because the worker thread reads it in `isCurrent` while `cancel` increments it on
    // the caller's thread.
    @Volatile private var generation = 0
    private var identity = ""
    private val connection = AtomicReference<HttpURLConnection?>()

    fun start(kinds: List<String>, updated: (String) -> Unit) {
        val scope = CatalogCache.scope()
        val token = BackendClient.token
        val nextIdentity = "$scope|$token"
        // Skips when logged out or when a refresh for the same scope and token has already
        // started; `cancel` clears `identity` so the same pair can run again.
        if (token.isBlank() || ParentalSession.currentAccount().isBlank() || identity == nextIdentity) return
        cancel()
        identity = nextIdentity
        val currentGeneration = generation
        val isCurrent: () -> Boolean = {
            generation == currentGeneration && scope == CatalogCache.scope() &&
                token == BackendClient.token && !Thread.currentThread().isInterrupted
        }
        // Called whenever a connection opens; if the refresh has gone stale, it drops that
        // connection and throws, and the per-kind catch turns this into a skip.
        val publish: (HttpURLConnection?) -> Unit = { activeConnection ->
            connection.set(activeConnection)
            if (activeConnection != null && !isCurrent()) {
                activeConnection.disconnect()
                throw CancellationException()
            }
        }
        executor.execute {
            // "replay" shares the live data, so ["replay", "live", "movie"] becomes ["live",
            // "movie"] after `distinct`.
            val fixedKinds = kinds.map { if (it == "replay") "live" else it }
            for (kind in fixedKinds.distinct()) {
                if (!isCurrent()) return@execute
                try {
                    // An injected `refresh` replaces the built-in requests below and gets the same
                    // `publish` and `isCurrent` hooks.
                    refresh?.invoke(kind, publish, isCurrent) ?: run {
                        val action = when (kind) {
                            "live" -> "get_live_categories"
                            "movie" -> "get_vod_categories"
                            else -> "get_series_categories"
                        }
                        try {
                            CatalogCache.request(context, JSONObject().put("action", action), true, publish)
                        } catch (error: Exception) {
                            // Les erreurs d'accès sont propagées ; les autres seulement si le rafraîchissement est périmé.
                            if (error is BackendError && error.status in setOf(400, 401, 403, 404, 499)) {
                                throw error
                            }
                            if (!isCurrent()) throw error
                        }
                        // Stops the whole loop, not only this kind, once the refresh is no longer
                        // current.
                        if (!isCurrent()) return@execute
                        if (kind == "live") {
                            CatalogCache.request(context, JSONObject().put("action", "get_live_streams"), true, publish)
                        } else {
                            DeviceVodLibrary.refreshNow(context, kind, publish, isCurrent)
                        }
                    }
                    if (isCurrent()) updated(kind)
                } catch (ignored: Exception) {
                    // Échec ou annulation : on passe au type suivant.
                } finally { connection.getAndSet(null)?.disconnect() }
            }
        }
    }

    // Bumping the generation makes every `isCurrent` closure from earlier `start` calls return
    // false.
    fun cancel() { generation++; identity = ""; connection.getAndSet(null)?.disconnect() }
    // Only an `ExecutorService` can be shut down; a plain injected `Executor` is left running.
    fun close() { cancel(); (executor as? ExecutorService)?.shutdownNow() }
}
