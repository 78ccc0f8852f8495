/*
 * Keeps the panel's client configuration and uses it for the buffer, decoding and catalogue
 * corrections, and syncs favourites and playback positions for the activity's current account.
 * Network work in sync and configuration runs on the caller's thread, while external posts its
 * /api/play request to a private daemon thread and returns the result to the main looper.
 * initialize must run before anything reads app. Messages are deduplicated by id for the life of
 * the process.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the panel adds to the experience: playback settings, catalogue corrections, messages, and
 * the sync of favourites and playback positions between devices.
 */
object Experience {
    private lateinit var app: Application
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so external requests run one at a time and never keep the process
     * alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "experience").apply { isDaemon = true } }
    /**
     * Replaced as a whole by configuration; until then every setting reads its default.
     */
    @Volatile private var config = JSONObject()
    /**
     * Message ids already shown; it lives as long as the object, so for the whole process.
     */
    private val shown = mutableSetOf<String>()

    fun initialize(application: Application) { app = application }

    fun installation(): JSONObject = JSONObject().put("version", "1.0").put("version_code", 10)
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(160)).put("edition", AppEdition.id)

    /**
     * Corrections are keyed "kind:id", for example "movie:42".
     */
    fun correction(kind: String, id: String): JSONObject? = config.optJSONObject("corrections")?.optJSONObject("$kind:$id")

    fun software(): Boolean = config.optBoolean("software_decoding")

    /**
     * Default 1500 ms, clamped to 500..30000, and raised to at least 3000 in compatibility mode.
     * Example: 800 gives 800, or 3000 in compatibility; 50000 gives 30000.
     */
    fun buffer(context: Context, account: String): Int =
        config.optInt("buffer_ms", 1500).coerceIn(500, 30_000).let { if (PlaybackMode.compatibility(context, account)) maxOf(it, 3000) else it }

    /** The panel's configuration for this client; it also keeps the corrections and settings. */
    fun configuration(): JSONObject =
        JSONObject(BackendClient.request("/api/client/experience/config", installation())).also { config = it }

    /** Sends the local favourites and positions and applies what the other devices changed. */
    fun sync(activity: MainActivity) {
        val account = activity.contentAccount
        // Without a signed-in account there is nothing to sync.
        if (account.isBlank()) return
        val reply = JSONObject(BackendClient.request("/api/client/experience/sync", JSONObject()
            .put("favorites", FavoriteLibrary.syncRecords(activity, account))
            .put("progress", PlaybackProgressStore.syncRecords(activity, account))))
        // The user may have switched account or profile during the request; the reply is then
        // dropped so it cannot land in another account's data.
        if (account != activity.contentAccount) return
        reply.optJSONObject("favorites")?.let { changes ->
            changes.keys().forEach { FavoriteLibrary.applySync(activity, account, it, changes.optJSONObject(it)) }
        }
        reply.optJSONObject("progress")?.let { changes ->
            changes.keys().forEach { PlaybackProgressStore.applySync(activity, account, it, changes.optJSONObject(it)) }
        }
    }

    /** Shows each panel message once per process, newest last. */
    fun showMessages(activity: Activity, messages: JSONObject) {
        val list = messages.optJSONArray("messages") ?: return
        for (index in 0 until list.length()) {
            val message = list.optJSONObject(index) ?: continue
            // Set.add returns false for an id seen before, which skips that message.
            if (!shown.add(message.optString("id"))) continue
            AlertDialog.Builder(activity).setTitle(message.optString("title", "Message"))
                .setMessage(message.optString("text")).setPositiveButton("OK", null).show()
        }
    }

    /** Hands the title (or episode) to an external player, from the saved position. */
    fun external(activity: Activity, kind: String, item: JSONObject, episode: Boolean = false) {
        // An episode uses its own id; other items take the id CatalogVariants derives for the
        // kind.
        val id = if (episode) item.optString("id") else CatalogVariants.id(kind, item)
        val body = JSONObject().put("kind", kind).put("id", id)
            .put("extension", item.optString("container_extension", "mp4"))
            .put("category_ids", item.optJSONArray("category_ids") ?: JSONArray(ContentAccess.ids(item).toList()))
        val title = item.optString("title", item.optString("name"))
        // The position is read on the caller's thread, before the request starts.
        val position = PlaybackProgressStore.read(activity, ParentalSession.currentAccount(), kind, id)
        worker.execute {
            val result = runCatching { JSONObject(BackendClient.request("/api/play", body)) }
            main.post {
                // The result is dropped when the activity is closing, since neither a player nor a
                // toast can be shown then.
                if (activity.isFinishing || activity.isDestroyed) return@post
                result.onSuccess {
                    PlayerChoice.external(activity, it.getString("url"), title, position, it.optString("user_agent", NetworkIdentity.DEFAULT))
                }.onFailure { Toast.makeText(activity, it.message ?: "Lecture indisponible.", Toast.LENGTH_LONG).show() }
            }
        }
    }
}
