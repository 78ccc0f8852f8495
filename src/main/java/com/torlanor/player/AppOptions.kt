/*
 * Keeps the server-provided options and shows a support dialog built from them. fetch replaces the
 * shared options with the /api/options response, and support reads whatever was last stored.
 * Calling support before fetch yields the default label and no contact button.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import org.json.JSONObject

object AppOptions {
    @Volatile var options: JSONObject = JSONObject()
    fun fetch(): JSONObject {
        options = JSONObject(BackendClient.request("/api/options", Experience.installation().put("platform", "android")))
        return options
    }
    fun support(a: Activity) {
        val m = options
        val text = m.optString("contact_label").ifBlank { "Signaler un souci sur la page d’accueil" }
        val href = m.optString("contact_url")
        AlertDialog.Builder(a).setTitle("Assistance / renouvellement").setMessage(text).apply {
            // Only http or https links get a Contacter button; an empty or other URL gets a plain
            // OK.
            if (href.startsWith("https://") || href.startsWith("http://")) setPositiveButton("Contacter") { _, _ ->
                try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href))) } catch (_: Throwable) { Toast.makeText(a, "Aucune application ne peut ouvrir ce contact.", Toast.LENGTH_LONG).show() }
            } else setPositiveButton("OK", null)
        }.setNegativeButton("Fermer", null).show()
    }
}
