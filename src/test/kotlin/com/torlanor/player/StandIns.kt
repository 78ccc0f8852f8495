package com.torlanor.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreProvider
import standin.panel.PanelStandIn
import standin.provider.ProviderStandIn

/** The host side of the tests: the stand-ins on this machine and the settings that point at them. */
object StandIns {
    val provider by lazy { ProviderStandIn() }
    val panel by lazy { PanelStandIn(provider.url) }

    /** Points the app at the stand-ins and resets what a previous test left signed in. */
    fun install() {
        AndroidKeyStoreProvider.install()
        System.setProperty("torlanor.panel", panel.url)
        System.setProperty("torlanor.doh", "http://127.0.0.1:9/dns-query=127.0.0.1")
        panel.maintenance = org.json.JSONObject().put("active", false).put("message", "")
        BackendClient.logout()
        ParentalSession.clear()
    }

    /** Runs the main looper until the condition holds, as the device's UI thread would. */
    fun until(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    /** Launches MainActivity as the host does and signs in from its login screen. */
    fun signedIn(user: String = "demo", password: String = "demo1234", gamme: Int = 1): MainActivity {
        val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        signIn(activity, user, password, gamme)
        until { activity.currentScreen == "home" }
        return activity
    }

    fun signIn(activity: MainActivity, user: String, password: String, gamme: Int = 1) {
        until { find<LoginScreen>(activity.window.decorView).firstOrNull()?.connect?.isEnabled == true }
        val login = find<LoginScreen>(activity.window.decorView).single()
        login.server.setSelection(gamme)
        login.username.setText(user)
        login.password.setText(password)
        login.connect.performClick()
    }

    /** Every text shown under the view. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> find(view: View): List<T> = views(view).filterIsInstance<T>()
}
