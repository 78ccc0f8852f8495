/*
 * Shows a temporary pairing QR code and polls until another device approves it, then passes the
 * decrypted connection to connected. refresh makes a random secret, sends only its hash to
 * /api/pair/create on a single worker thread, and shows a link that carries the pair id and the
 * secret. poll checks every 2 000 ms, pauses while the view is hidden, and stops on expiry or
 * error. A generation number ties each callback to the refresh that started it, so results from
 * older refreshes or after close are dropped.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

internal class LoginQrView(
    private val activity: Activity,
    private val request: (String, JSONObject) -> String,
    private val connected: (JSONObject) -> Unit,
    size: Int = 170,
) : LinearLayout(activity) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val image = ImageView(activity).apply {
        setBackgroundColor(Color.WHITE)
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "QR code temporaire de connexion"
    }
    private val code = GoldUi.label(activity, "", 17f)
    private val status = GoldUi.label(activity, "Création du QR code…", 11f)
    /**
     * Bumped by each refresh and by close; valid compares callbacks against it.
     */
    private var generation = 0
    /**
     * Create response; poll reads id, poll_token and expires_at from it.
     */
    private var pair = JSONObject()
    private var key = ""
    private var begun = false
    @Volatile private var active = true
    /**
     * Connection received while hidden, delivered when the view becomes visible again.
     */
    private var pending: JSONObject? = null
    @Volatile private var closed = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(image, LayoutParams(GoldUi.dp(activity, size), GoldUi.dp(activity, size)))
        addView(code)
        addView(status)
        image.setOnClickListener { refresh() }
        if (size >= 250) addView(GoldUi.button(activity, "Actualiser le QR code") { refresh() }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GoldUi.dp(activity, 44)))
    }

    /**
     * Every main-thread callback checks this before touching views or state.
     */
    private fun valid(value: Int) = !closed && value == generation &&
        !activity.isFinishing && !activity.isDestroyed

    fun refresh() {
        if (closed) return
        begun = true
        val value = ++generation
        // Cancels any scheduled poll from the previous generation.
        main.removeCallbacksAndMessages(null)
        status.text = "Création du QR code…"
        image.setImageDrawable(null)
        code.text = ""
        // Two UUIDs with hyphens removed give 64 hex characters. The full secret stays on the
        // device and in the link, and the server gets only its hash.
        val pairSecret = "${UUID.randomUUID()}${UUID.randomUUID()}".replace("-", "")
        worker.execute {
            try {
                val body = JSONObject().put("approve_hash", CatalogCache.hash(pairSecret))
                    .put("label", "TORLANOR · ${Build.MODEL}")
                val created = JSONObject(request("/api/pair/create", body))
                val id = created.getString("id")
                // A malformed id throws here and ends in the error status below.
                require(id.matches(Regex("[a-f0-9]{32}")))
                // Keeps the panel URL up to '?' and puts the id and secret after '#'.
                val link = "${BackendClient.panel.substringBefore('?')}?r=/pair#id=$id&key=$pairSecret"
                val bitmap = PairingQr.bitmap(link)
                main.post {
                    if (valid(value)) {
                        pair = created
                        key = pairSecret
                        image.setImageBitmap(bitmap)
                        // Example: an id ending in a1b2c3 shows A1B2C3.
                        code.text = id.takeLast(6).uppercase(Locale.ROOT)
                        status.text = "Scannez avec votre téléphone · 5 minutes"
                        poll(value)
                    }
                }
            } catch (_: Exception) {
                main.post { if (valid(value)) status.text = "QR indisponible · actualisez ou connectez-vous avec vos identifiants." }
            }
        }
    }

    private fun poll(value: Int) {
        main.postDelayed({
            if (!valid(value)) return@postDelayed
            // While hidden, reschedules without contacting the server.
            if (!active) return@postDelayed poll(value)
            // expires_at is compared in seconds; when it is missing, optLong gives 0 and the code
            // counts as expired at once.
            if (System.currentTimeMillis() / 1000 >= pair.optLong("expires_at")) {
                status.text = "QR code expiré · actualisez-le."
                return@postDelayed
            }
            worker.execute {
                try {
                    val body = JSONObject().put("id", pair.getString("id"))
                        .put("poll_token", pair.getString("poll_token"))
                    val result = JSONObject(request("/api/pair/poll", body))
                    // Still unapproved, so the next poll is scheduled on the main thread.
                    if (result.optBoolean("pending")) {
                        main.post { if (valid(value)) poll(value) }
                        return@execute
                    }
                    // Uses the secret saved by the refresh of this generation.
                    val connection = PairingCipher.decrypt(result.getJSONObject("envelope"), key)
                    main.post {
                        if (valid(value)) {
                            if (active) connected(connection) else pending = connection
                        }
                    }
                } catch (_: Exception) {
                    main.post { if (valid(value)) status.text = "QR indisponible ou expiré · actualisez-le." }
                }
            }
        }, 2_000L)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the first attach starts a code; detaching closes the view and refresh then does
        // nothing.
        if (!begun) refresh()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        active = visibility == VISIBLE
        if (active) pending?.also { pending = null; connected(it) }
    }

    override fun onDetachedFromWindow() {
        close()
        super.onDetachedFromWindow()
    }

    fun close() {
        closed = true
        // Invalidates every queued or in-flight callback; shutdownNow also interrupts a running
        // request.
        generation++
        key = ""
        pending = null
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
    }
}
