/*
 * Retries a failed content load on the handler after 1, 3 and then 8 seconds, and only while
 * valid() holds. ready resets the count after a successful load, and begin cancels any queued
 * retry.
 */
package com.torlanor.player

import android.os.Handler

class ContentLoadRecovery(
    private val handler: Handler,
    private val valid: () -> Boolean,
    private val retry: () -> Unit,
) {
    private val delays = longArrayOf(1_000L, 3_000L, 8_000L)
    private var attempts = 0
    private var pending: Runnable? = null

    fun begin() {
        pending?.let(handler::removeCallbacks)
        pending = null
    }

    fun ready() {
        begin()
        attempts = 0
    }

    fun schedule(error: Exception? = null): Boolean {
        if (!valid()) return false
        // Client-side errors are not retried.
        if (error is BackendError && error.status in setOf(400, 401, 403, 404, 499)) return false
        // A retry that is already queued is reported as scheduled and does not use up another
        // delay.
        if (pending != null) return true
        if (attempts >= delays.size) return false
        val delay = delays[attempts++]
        pending = Runnable {
            // Cleared before retry runs, so a new failure can schedule the next delay.
            pending = null
            if (valid()) retry()
        }
        pending?.let { handler.postDelayed(it, delay) }
        return true
    }
}
