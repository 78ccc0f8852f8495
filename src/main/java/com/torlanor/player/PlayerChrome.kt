/*
 * Shows the header and controls and hides them after five seconds unless they are held or
 * eligible() returns false. back() needs two presses: the first hides the chrome and arms, the
 * second returns true, and any show() disarms it.
 */
package com.torlanor.player

import android.os.Handler
import android.os.Looper
import android.view.View

internal class PlayerChrome(
    private val header: View,
    private val controls: View,
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val eligible: () -> Boolean
) {
    private var backArmed = false
    private var held = false
    /**
     * Checked when the timer fires, so a hold or a change in eligible() during the delay keeps the
     * chrome visible.
     */
    private val hide = Runnable {
        if (!held && eligible()) {
            header.visibility = View.GONE
            controls.visibility = View.GONE
        }
    }

    fun show() {
        backArmed = false
        header.visibility = View.VISIBLE
        controls.visibility = View.VISIBLE
        // Removing the pending hide first restarts the five-second countdown on every show.
        handler.removeCallbacks(hide)
        if (!held) handler.postDelayed(hide, 5_000)
    }

    fun back(): Boolean {
        if (backArmed) return true
        backArmed = true
        stop()
        header.visibility = View.GONE
        controls.visibility = View.GONE
        return false
    }

    /**
     * Releasing the hold also re-shows the chrome and starts a fresh timer.
     */
    fun hold(value: Boolean) { held = value; show() }

    fun stop() { held = false; handler.removeCallbacks(hide) }
}
