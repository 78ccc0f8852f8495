/*
 * Runs every 30 seconds on the activity's main handler while the activity is in the foreground and
 * alive. On the reconnect screen it retries the restore; otherwise it checks maintenance and the
 * session on messagesWorker, then updates the UI. Each check captures the token and
 * recoveryGeneration when it starts and drops its results if either changes meanwhile.
 * sessionCheckInFlight keeps checks from overlapping.
 */
package com.torlanor.player

import org.json.JSONObject

class SessionTickRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Once the activity is backgrounded, finishing or destroyed, the runnable does not repost
        // itself, so the loop stops until something posts it again.
        if (activity.foreground && !activity.isFinishing && !activity.isDestroyed) {
            if (activity.currentScreen == "reconnect") activity.attemptRestore()
            else if (activity.token.isNotEmpty() && !activity.loginInFlight && !activity.sessionCheckInFlight) {
                // These snapshots are compared after each network step and again on the UI thread,
                // and any mismatch drops the remaining work.
                val checkedToken = activity.token
                val checkedGeneration = activity.recoveryGeneration
                // Set before handing off to the worker, so later ticks skip while this check is
                // queued or running.
                activity.sessionCheckInFlight = true
                activity.messagesWorker.execute {
                    try {
                        if (checkedGeneration != activity.recoveryGeneration || activity.token != checkedToken) return@execute
                        // A maintenance failure is swallowed so the session call still runs. A
                        // failure of the session call instead reaches the outer catch.
                        try { activity.api("/api/maintenance") } catch (_: Exception) {}
                        if (checkedGeneration != activity.recoveryGeneration || activity.token != checkedToken) return@execute
                        activity.api("/api/session")
                        // Sync and configuration errors are tolerated, and configuration falls
                        // back to an empty JSONObject so showMessages still runs.
                        runCatching { Experience.sync(activity) }
                        val messages = runCatching { Experience.configuration() }.getOrElse { JSONObject() }
                        activity.runOnUiThread {
                            // The worker ran off the main thread, so the token, the generation and
                            // the activity's liveness are checked again before any view is
                            // touched.
                            if (checkedGeneration == activity.recoveryGeneration && activity.token == checkedToken && !activity.isFinishing && !activity.isDestroyed) {
                                if (activity.currentScreen == "home") {
                                    activity.sidebar?.updateSubscription(BackendClient.subscription)
                                    if (BackendClient.maintenance.optBoolean("active")) activity.status.text = BackendClient.maintenanceText()
                                }
                                activity.maintenanceOver()
                                Experience.showMessages(activity, messages)
                                ReminderCenter.subscription(activity, activity.contentAccount, BackendClient.subscription)
                                ReminderCenter.poll(activity)
                                activity.refreshRoute()
                            }
                        }
                    } catch (_: Exception) {
                        // Shows the maintenance text when maintenance is active and a retry notice
                        // otherwise, again only for the same token and generation.
                        activity.runOnUiThread {
                            if (checkedGeneration == activity.recoveryGeneration && activity.token == checkedToken && !activity.isFinishing && !activity.isDestroyed)
                                activity.status.text = if (BackendClient.maintenance.optBoolean("active")) BackendClient.maintenanceText()
                                else "Connexion interrompue · nouvelle tentative automatique. Votre compte reste enregistré."
                        }
                    } finally {
                        activity.runOnUiThread {
                            // Cleared only while recoveryGeneration still matches; otherwise this
                            // block leaves the flag true.
                            if (checkedGeneration == activity.recoveryGeneration) activity.sessionCheckInFlight = false
                        }
                    }
                }
            }
            // Reposted even when no check started, for example with an empty token or a check
            // already in flight, so polling continues every 30 000 ms.
            activity.mainHandler.postDelayed(this, 30_000L)
        }
    }
}
