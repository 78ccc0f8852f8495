package com.torlanor.player

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @Before fun setUp() = StandIns.install()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun signIn(activity: MainActivity, gamme: Int, user: String, password: String) {
        StandIns.until { activity.currentScreen == "login" && StandIns.find<LoginScreen>(activity.window.decorView).firstOrNull()?.connect?.isEnabled == true }
        val login = StandIns.find<LoginScreen>(activity.window.decorView).single()
        login.server.setSelection(gamme)
        login.username.setText(user)
        login.password.setText(password)
        login.connect.performClick()
    }

    @Test
    fun startShowsTheGammesThenSignInLeadsHome() {
        val activity = start()
        signIn(activity, 1, "demo", "demo1234")
        StandIns.until { activity.currentScreen == "home" }
        val shown = StandIns.texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.any { it.startsWith("Fin d’abonnement") || it.contains("abonnement", true) })
        assertTrue(BackendClient.token.startsWith("direct:"))
    }

    @Test
    fun wrongPasswordShowsTheFrenchError() {
        val activity = start()
        signIn(activity, 1, "demo", "mauvais")
        val login = StandIns.find<LoginScreen>(activity.window.decorView).single()
        StandIns.until { !activity.loginInFlight && login.feedback.text.toString() != "Connexion…" }
        assertEquals("Identifiants refusés ou compte inactif pour cette gamme.", login.feedback.text.toString())
        assertEquals("login", activity.currentScreen)
    }
}
