/*
 * Shows a live-channel preview inside a host FrameLayout. select checks the item, asks
 * BackendClient for play data on a single worker thread, and then, on the UI thread, opens an
 * EnginePlayer whose view fills the host. Engine errors trigger recover, and fullScreen hands the
 * channel and its play data to the launch callback. Every async step captures version and quits if
 * it has changed, so stop invalidates all pending work. attach must come before anything opens,
 * setActive(true) must come before select, and close ends the object for good.
 */
package com.torlanor.player

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class InlinePlayer(
    private val activity: Activity,
    private val account: String,
    private val launch: (JSONObject, JSONObject) -> Unit
) : PreviewDriver {
    /**
     * A single thread runs the requests from select, recover and fullScreen one at a time, in the
     * order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Used only for the layout retries in open, so stop can cancel all pending retries with one
     * call.
     */
    private val layoutWait = Handler(Looper.getMainLooper())
    /**
     * A concurrent set, because the request callback adds and removes connections on the worker
     * thread while stop disconnects them on the UI thread.
     */
    private val connections: MutableSet<HttpURLConnection> =
        Collections.newSetFromMap(ConcurrentHashMap())
    private var host: FrameLayout? = null
    private var video: View? = null
    private var player: EnginePlayer? = null
    /**
     * Generation counter that stop increments. For example, select captures 3, a second select
     * stops and bumps it to 4, and the first request's result is then ignored.
     */
    private var version = 0
    private var active = false
    /**
     * Lets only one failover lookup run at a time.
     */
    private var recovering = false
    private var closed = false
    /**
     * Play data for the current channel, so fullScreen can launch without another request; stop
     * clears it.
     */
    private var resolved: JSONObject? = null
    override var current: JSONObject? = null
        private set
    override var playing = false
        private set
    override var listener: ((JSONObject?, String, Boolean) -> Unit)? = null

    override fun attach(host: FrameLayout) {
        this.host = host
    }

    private fun signal(text: String) = listener?.invoke(current, text, playing)
    /**
     * Deactivating also drops current if it is no longer allowed, so fullScreen cannot reopen it.
     */
    override fun setActive(value: Boolean) {
        active = value
        if (!value) {
            stop()
            current?.let { if (!allowed(it)) current = null }
            signal("Aperçu arrêté")
        }
    }

    /**
     * Rechecked at each async step, because the account, blocking or hidden folders can change
     * while a request is in flight.
     */
    private fun allowed(item: JSONObject) =
        account == ParentalSession.currentAccount() &&
                !ContentAccess.blocked(activity, "live", item) &&
                ContentAccess.ids(item).none { FolderPreferences.isHidden(activity, account, "live", it) }

    override fun select(item: JSONObject) {
        if (closed || !active || !allowed(item)) return
        // A null result, from a stream_id that is not numeric, aborts before anything is stopped.
        val safeItem = LastChannelStore.safeItem(item) ?: return
        // stop runs before current is set, which bumps version and invalidates any earlier
        // request.
        stop()
        current = safeItem
        signal("Connexion à ${safeItem.optString("name")}…")
        val token = version
        // Captured so the result is dropped if the backend session token changes meanwhile.
        val activeToken = BackendClient.token
        worker.execute {
            try {
                var response: HttpURLConnection? = null
                val data =
                    JSONObject(
                        BackendClient.request(
                            "/api/play",
                            JSONObject()
                                .put("kind", "live")
                                .put("id", safeItem.getString("stream_id"))
                                .put("extension", "ts")
                                .put(
                                    "compatibility", PlaybackMode.compatibility(activity, account)
                                )
                        ) { connection ->
                            if (connection != null) {
                                // The callback gets the connection when it opens and null when it
                                // is done. A stale player disconnects it and throws to abandon the
                                // request.
                                if (closed || token != version) {
                                    connection.disconnect()
                                    throw CancellationException()
                                }
                                // Remembered so the later null callback can remove the same
                                // connection from the set.
                                response = connection
                                connections.add(connection)
                            } else response?.let(connections::remove)
                        })
                // Rechecked on the UI thread, because the selection may have been superseded,
                // deactivated or disallowed while the worker ran.
                activity.runOnUiThread {
                    if (closed || !active || token != version || activeToken != BackendClient.token || !allowed(
                            safeItem
                        )
                    ) return@runOnUiThread
                    resolved = data
                    // Posting to host runs open later on its message queue. If host is null,
                    // nothing opens.
                    host?.post {
                        if (!closed && active && token == version) open(
                            data,
                            token
                        )
                    }
                }
            } catch (_: Exception) {
                // A failure is reported only if this selection is still the current one.
                activity.runOnUiThread {
                    if (!closed && token == version) {
                        playing = false
                        signal("Chaîne indisponible · Réessayer")
                    }
                }
            }
        }
    }

    private fun open(data: JSONObject, token: Int, attempt: Int = 0) {
        val display = host ?: return
        // The engine needs an attached host with a width. It retries every 30 ms, up to 100 times
        // (about 3 s), and then signals and gives up.
        if (!display.isAttachedToWindow || display.width == 0) {
            if (attempt < 100) layoutWait.postDelayed({
                if (!closed && active && token == version) open(
                    data,
                    token,
                    attempt + 1
                )
            }, 30) else signal("Aperçu en attente · Réessayer")
            return
        }
        try {
            // player and video are set before addView, so stop can release them if a later step
            // throws.
            val engine = EnginePlayer(activity, PlayerChoice.engine(activity, account))
            player = engine
            val surface = engine.view
            video = surface
            // Index 0 keeps the video behind the host's other children.
            display.addView(
                surface, 0, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            val agent = NetworkIdentity.effective(data.optString("user_agent", BackendClient.userAgent))
            // Events are moved onto the UI thread and dropped once their token is stale.
            engine.setEventListener { event -> activity.runOnUiThread {
                if (closed || !active || token != version) return@runOnUiThread
                // Engine event codes: 259 buffering, 260 playing, 265 end reached, 266 error
                when (event.type) {
                    // Only before the first play event, so rebuffering does not replace the status
                    // text.
                    259 -> if (!playing) signal("Chargement de la chaîne…")
                    260 -> {
                        playing = true
                        current?.let {
                            // The channel is recorded only once playback has actually started.
                            LastChannelStore.record(activity, account, it)
                            TvHistory.record(
                                activity, account, it.optString("stream_id"), it.optString("name"),
                                it.optJSONArray("category_ids") ?: JSONArray()
                            )
                        }
                        signal(BackendClient.maintenanceText())
                    }
                    265 -> {
                        playing = false
                        signal("Flux terminé · Réessayer")
                    }
                    266 -> {
                        playing = false
                        DiagnosticInfo.lastError = "Miniature TV · flux interrompu"
                        signal(BackendClient.errorText("Chaîne indisponible · Réessayer"))
                        // recover gets the same token, so a newer selection cancels it.
                        recover(token)
                    }
                }
            } }
            val software = PlaybackMode.compatibility(activity, account) || Experience.software()
            engine.open(
                data.getString("url"), agent, software, Experience.buffer(activity, account),
                false, emptyList()
            )
        } catch (_: Exception) {
            // Tears down whatever was added before the failure.
            stop()
            signal("Aperçu indisponible · Réessayer ou ouvrir en plein écran")
        }
    }

    /**
     * If the backend reports a changed failover, the same channel is reselected. Otherwise the
     * CatalogVariants fallback for its stream_id is tried, and if there is none, the error status
     * stays.
     */
    private fun recover(token: Int) {
        val original = current ?: return
        if (recovering) return
        recovering = true
        val activeToken = BackendClient.token
        worker.execute {
            // A request failure counts as not changed. The request is skipped if the token or
            // session is stale.
            val changed = runCatching {
                if (!closed && token == version && activeToken == BackendClient.token) JSONObject(
                    BackendClient.request("/api/failover")
                ).optBoolean("changed") else false
            }.getOrDefault(false)
            val fallback =
                if (changed) null else CatalogVariants.fallback(activity, original.optString("stream_id"))
            activity.runOnUiThread {
                // Cleared before the staleness check, so a later error can start a new recovery.
                recovering = false
                if (closed || !active || token != version) return@runOnUiThread
                if (changed && allowed(original)) select(original) else if (fallback != null && allowed(fallback)) select(
                    fallback
                )
            }
        }
    }

    /**
     * Works when nothing is open, because each step skips null state.
     */
    private fun stop() {
        // Incremented first, so callbacks racing on other threads see the new version.
        version++
        layoutWait.removeCallbacksAndMessages(null)
        playing = false
        resolved = null
        for (connection in connections) connection.disconnect()
        connections.clear()
        // Release errors are ignored, so the view and fields are still cleared below.
        player?.let { engine -> runCatching {
            // The listener is removed first, so teardown events never reach the handler.
            engine.setEventListener(null)
            engine.stop()
            engine.detachViews()
            engine.release()
        } }
        player = null
        video?.let { surface -> host?.removeView(surface) }
        video = null
    }

    override fun fullScreen() {
        val channel = current ?: return
        if (!allowed(channel)) return
        val ready = resolved
        // active is cleared before stop so the preview does not restart. Only a failed request
        // sets it back.
        active = false
        stop()
        if (ready != null) {
            launch(channel, ready)
            return
        }
        // Taken after stop, so any later stop (select, setActive(false), close) cancels this
        // launch.
        val token = version
        signal("Ouverture en plein écran…")
        worker.execute {
            try {
                val data =
                    JSONObject(
                        BackendClient.request(
                            "/api/play",
                            JSONObject()
                                .put("kind", "live")
                                .put("id", channel.optString("stream_id"))
                                .put("extension", "ts")
                                .put(
                                    "compatibility", PlaybackMode.compatibility(activity, account)
                                )
                        ))
                activity.runOnUiThread {
                    if (!closed && token == version && allowed(channel)) launch(
                        channel,
                        data
                    )
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    if (!closed && token == version) {
                        // Re-enables the preview for a retry, but nothing reopens automatically.
                        active = true
                        signal("Plein écran indisponible · Réessayer")
                    }
                }
            }
        }
    }

    override fun close() {
        closed = true
        active = false
        stop()
        // Interrupts the running task and drops queued ones.
        worker.shutdownNow()
        listener = null
        host = null
    }
}
