/*
 * Shows a warning dialog when the subscription ends within the notice window, using
 * SubscriptionNoticeRules to pick the expiry and build the text. show first dismisses any earlier
 * dialog, then posts the dialog's construction to the activity's decor view. Every dismiss bumps a
 * generation counter, so a post that is still queued detects that it was superseded and does
 * nothing. The dialog can only be closed by its buttons, not by outside taps.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class SubscriptionNotice(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private var popup: AlertDialog? = null
    /**
     * Incremented by each dismiss; a queued post compares it with the value it captured to know
     * whether it still applies.
     */
    private var generation = 0
    val isShowing: Boolean
        get() = popup?.isShowing == true
    fun dismiss() {
        generation++
        handler.removeCallbacksAndMessages(null)
        popup?.dismiss()
        popup = null
    }
    /**
     * now is in epoch seconds, and the posted block reuses this same value even if it runs later.
     */
    fun show(data: JSONObject, now: Long = System.currentTimeMillis() / 1000) {
        dismiss()
        // When the data doesn't qualify, the method returns here, and any earlier dialog has
        // already been closed by the call above.
        val expiry = SubscriptionNoticeRules.expiry(data, now) ?: return
        val display = generation
        // Skipped when dismissed or shown again before the post runs.
        activity.window.decorView.post {
            // Also skips a finishing or destroyed activity, where showing a dialog would fail.
            if (generation != display || activity.isFinishing || activity.isDestroyed) return@post
            // Rounded up, so 90_000 seconds left shows 2 days.
            val days = SubscriptionNoticeRules.daysRemaining(expiry, now)
            val unit = if (days == 1L) "jour" else "jours"
            // An unknown zone ID is handled later by message, which falls back to the system zone.
            val timezone = data.optString("timezone", "UTC")
            popup = AlertDialog.Builder(activity)
                .setTitle("Votre abonnement expire bientôt")
                .setMessage("Il vous reste $days $unit.\n\n${SubscriptionNoticeRules.message(expiry, timezone)}")
                .setPositiveButton("Continuer") { _, _ -> dismiss() }
                .setNeutralButton("Contacter Vistaplay") { _, _ ->
                    runCatching {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/vistaplay_support"))
                        )
                    }
                }
                .create()
                .also {
                    it.setCanceledOnTouchOutside(false)
                    it.show()
                    // getButton only returns the button after show(), so this must follow it;
                    // initial focus then lands on the Continue button.
                    it.getButton(DialogInterface.BUTTON_POSITIVE)
                        .apply {
                            isFocusable = true
                            isFocusableInTouchMode = true
                            requestFocus()
                        }
                }
        }
    }
}
