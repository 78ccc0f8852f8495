package com.torlanor.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the stand-ins, then MainActivity under Robolectric as the host,
 * pointed at them. Writes target/screen-*.png and prints the texts of each screen. With
 * -Dtorlanor.signin=identifiant:motdepasse it signs in to the first gamme and shows home too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class Start {
    private fun capture(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        // createBitmap rejects a zero width or height, so a window that is not yet laid out still
        // gives a 1×1 image instead of an exception.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Écran « ${activity.currentScreen} » (target/screen-$name.png)")
        StandIns.texts(view).filter(String::isNotBlank).forEach { println("  $it") }
    }

    @Test
    fun start() {
        StandIns.install()
        println("Panel : ${StandIns.panel.url}\nFournisseur : ${StandIns.provider.url}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIns.until { StandIns.find<LoginScreen>(activity.window.decorView).firstOrNull()?.connect?.isEnabled == true }
        capture(activity, "login")
        // Without the property the test ends after the login capture; "demo:demo1234" splits into
        // the name and the password.
        val credentials = System.getProperty("torlanor.signin")?.split(':') ?: return
        val login = StandIns.find<LoginScreen>(activity.window.decorView).single()
        login.server.setSelection(1); login.username.setText(credentials[0]); login.password.setText(credentials[1])
        login.connect.performClick()
        // && binds before ||, so this stops at home, or once no login is in flight and the
        // feedback has changed; a refused sign-in is then captured instead of timing out.
        StandIns.until { activity.currentScreen == "home" || !activity.loginInFlight && login.feedback.text.toString() != "Connexion…" }
        capture(activity, activity.currentScreen)
    }
}
