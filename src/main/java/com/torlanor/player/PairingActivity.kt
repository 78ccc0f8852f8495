/*
 * Shows a QR login view and, once the view delivers credentials, returns them as the "credentials"
 * extra with RESULT_OK and closes. The QR view is closed in onDestroy, whether the screen ends by
 * success or by the back button.
 */
package com.torlanor.player

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView

class PairingActivity : Activity() {
    private var qr: LoginQrView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(24, 18, 24, 18); setBackgroundColor(TvStyle.BG) }
        root.addView(GoldUi.label(this, "Connexion sur téléphone via QR code", 23f))
        // The first lambda lets the view send requests through BackendClient.request. The second
        // puts the credentials' toString() text into the result, so the caller receives serialized
        // text.
        qr = LoginQrView(this, { path, body -> BackendClient.request(path, body) }, { credentials ->
            setResult(RESULT_OK, Intent().putExtra("credentials", credentials.toString()))
            finish()
        }, 300)
        root.addView(qr)
        root.addView(GoldUi.button(this, "Retour") { finish() })
        setContentView(ScrollView(this).apply { addView(root) })
    }
    /**
     * Closing the view before super.onDestroy ensures it is released on every exit path.
     */
    override fun onDestroy() { qr?.close(); super.onDestroy() }
}
