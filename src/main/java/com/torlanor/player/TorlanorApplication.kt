/*
 * Counts started activities to report foreground presence to ClientPresence, and tracks live
 * activities so that removing an account can close them. Lifecycle callbacks are registered before
 * Experience and ClientPresence are initialized at startup. The counter and the activity set are
 * only touched from main-thread callbacks or tasks posted to the main handler.
 */
package com.torlanor.player

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class TorlanorApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities between onStart and onStop; 0 means none is started.
     */
    private var started = 0
    private val activities = mutableSetOf<Activity>()
    /**
     * Main-looper handler used for the delayed presence check and for account-removal handling.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        Experience.initialize(this)
        ClientPresence.initialize(this)
    }

    override fun onActivityStarted(activity: Activity) {
        started += 1
        ClientPresence.foreground(true)
    }
    override fun onActivityStopped(activity: Activity) {
        // With one activity open, leaving drops the count to 0 and foreground(false) is sent after
        // 750 ms. If another activity starts within that time, the count is back to 1 and nothing
        // is sent.
        started -= 1
        // Court délai pour ignorer les bascules entre deux activités de l'application.
        main.postDelayed({ if (started == 0) ClientPresence.foreground(false) }, 750L)
    }
    /**
     * Added on creation and removed on destruction, so the set holds every activity created and
     * not yet destroyed.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { activities.add(activity) }
    override fun onActivityDestroyed(activity: Activity) { activities.remove(activity) }
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    /**
     * Réagit uniquement si le compte supprimé correspond à l'identité de présence
     * courante (couple serveur/identifiant).
     */
    internal fun accountRemoved(server: String, username: String) {
        main.post {
            val identity = BackendClient.presenceIdentity()
            // A missing presence identity makes the comparison fail, so nothing happens. The
            // stored username is trimmed before comparing, but server_id is compared as is.
            if (identity?.optString("server_id") != server ||
                identity?.optString("username")?.trim() != username
            ) return@post
            // Loops over copies of the set so changes to it during these calls cannot disturb the
            // iteration. Non-main activities are finished first, then each MainActivity handles
            // the removal itself.
            activities.toList().filterNot { it is MainActivity }.forEach { it.finish() }
            activities.toList().filterIsInstance<MainActivity>()
                .forEach { it.accountRemoved(server, username) }
        }
    }
}
