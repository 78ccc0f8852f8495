/*
 * Shows a diagnostic screen for this device. It first draws a local snapshot. On request it calls
 * the panel on a single worker thread and merges the reply over a fresh snapshot, and it can then
 * send that merged report to the backend. Each background result comes back through runOnUiThread
 * and is dropped if the activity was destroyed, and onDestroy stops the worker.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import org.json.JSONObject

class DeviceDiagnosticsActivity : Activity() {
    /**
     * With one thread, a diagnostic and a report send run one after the other, never at the same
     * time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var data = JSONObject()
    private lateinit var result: TextView
    private lateinit var send: Button

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        DeviceUi.preferLandscape(this)
        data = DiagnosticInfo.snapshot(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(TvStyle.BG)
        }
        setContentView(ScrollView(this).apply { addView(content) })
        content.addView(GoldUi.label(this, "Diagnostic de cet appareil", 24f))
        content.addView(GoldUi.button(this, "← Retour") { finish() })
        content.addView(GoldUi.label(this, "Vérifie le panel, puis le compte et les dossiers du fournisseur depuis cet appareil. Le rapport contient la version, le modèle, le réseau et les codes d’erreur, sans identifiants ni mot de passe.", 14f))
        result = GoldUi.label(this, "", 15f)
        content.addView(result)
        draw()
        // The real listener is attached below; it uses send, which is assigned before any click
        // can happen.
        val run = GoldUi.button(this, "Lancer le diagnostic") {}
        content.addView(run)
        run.setOnClickListener {
            run.isEnabled = false; send.isEnabled = false; result.text = "Diagnostic en cours…"
            worker.execute {
                val started = SystemClock.elapsedRealtime()
                // On failure, the panel result becomes "Échec" at stage "panel", with the
                // BackendError status or 0 for any other exception.
                val panel = try { JSONObject(BackendClient.request("/api/device/diagnostic")) }
                    catch (error: Exception) { JSONObject().put("result", "Échec").put("stage", "panel").put("http_status", (error as? BackendError)?.status ?: 0) }
                val next = DiagnosticInfo.snapshot(this)
                // Panel keys overwrite snapshot keys of the same name.
                panel.keys().forEach { next.put(it, panel.opt(it)) }
                next.put("elapsed_ms", SystemClock.elapsedRealtime() - started)
                // Sending is allowed only while BackendClient.token is non-empty.
                runOnUiThread { if (!isDestroyed) { data = next; draw(); run.isEnabled = true; send.isEnabled = BackendClient.token.isNotEmpty() } }
            }
        }
        send = GoldUi.button(this, "Envoyer ce rapport à l’assistance") {
            AlertDialog.Builder(this).setTitle("Envoyer le diagnostic ?").setMessage(result.text)
                .setNegativeButton("Annuler", null).setPositiveButton("Envoyer") { _, _ -> sendReport() }.show()
        }
        // Stays disabled until a diagnostic has finished.
        send.isEnabled = false
        content.addView(send)
    }

    private fun draw() {
        // Missing fields show as empty text or 0.
        result.text = "Application ${data.optString("app_version")} · ${data.optString("device")}\nAndroid ${data.optString("android")} · ${data.optString("network")}\n${data.optString("last_error")}\nDiagnostic : ${data.optString("result")} ${data.optString("stage")}\nHTTP ${data.optInt("http_status")} · ${data.optLong("elapsed_ms")} ms"
    }

    private fun sendReport() {
        send.isEnabled = false
        // The worker sends its own copy, taken on the UI thread, rather than reading the data
        // field.
        val report = JSONObject(data.toString())
        worker.execute {
            try {
                val response = JSONObject(BackendClient.request("/api/device/report", report))
                runOnUiThread { if (!isDestroyed) { Toast.makeText(this, "Rapport n°${response.optInt("id")} transmis.", Toast.LENGTH_LONG).show(); send.isEnabled = true } }
            } catch (error: Exception) {
                runOnUiThread { if (!isDestroyed) { send.isEnabled = true; Toast.makeText(this, "Envoi impossible. Réessayez.", Toast.LENGTH_LONG).show() } }
            }
        }
    }

    /**
     * shutdownNow stops the queued work; the isDestroyed checks cover results that still arrive
     * afterwards.
     */
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
}
