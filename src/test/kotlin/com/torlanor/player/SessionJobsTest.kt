/*
 * Drives MainActivity under Robolectric on a landscape 960×540 dp configuration through sign-in,
 * saved-account restore, QR pairing, account management, session ticks, remote removal and the
 * home sections. Each test starts from StandIns.install, reaches a screen through
 * StandIns.signedIn or start, and changes server-side state through the shared StandIns.panel and
 * StandIns.provider objects. Sign-in, ticks and pairing finish asynchronously, so assertions come
 * after StandIns.until waits on currentScreen or on shown text rather than straight after the
 * action. Tests that alter provider state put it back in a finally block, so a failed wait does
 * not leave it changed.
 */
package com.torlanor.player

import android.app.AlarmManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SessionJobsTest {
    @Before fun setUp() = StandIns.install()

    /**
     * setup() takes the activity through create, start and resume, so its views exist before the
     * test searches the decor view.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun shown(activity: MainActivity) = StandIns.texts(activity.window.decorView)
    /**
     * Only a visible button whose text matches the label exactly is clicked; first throws when
     * none matches, which fails the test at the click.
     */
    private fun click(activity: MainActivity, label: String) =
        StandIns.find<Button>(activity.window.decorView).first { it.text.toString() == label && it.isShown }.performClick()
    /**
     * single() fails the test when the decor view holds no LoginScreen or more than one.
     */
    private fun login(activity: MainActivity) = StandIns.find<LoginScreen>(activity.window.decorView).single()

    @Test
    fun startShowsTheGammesThenSignInLeadsHomeWithTheSubscription() {
        val activity = StandIns.signedIn()
        assertTrue(BackendClient.token.startsWith("direct:"))
        // take(19) keeps exactly "Fin d’abonnement : " (3 + 1 + 12 + 1 + 1 + 1 characters), so
        // only the label is checked and the date after it may be anything.
        assertEquals("Fin d’abonnement : " , activity.sidebar!!.let { StandIns.texts(it) }.first { it.startsWith("Fin d’abonnement") }.take(19))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // At least one alarm must be scheduled with the AlarmManager once the user is signed in.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms.size >= 1)
    }

    @Test
    fun signInErrorsStayOnTheLoginScreenInFrench() {
        val activity = start()
        StandIns.signIn(activity, "demo", "mauvais")
        // Waiting for the in-flight flag to clear and for the feedback to leave "Connexion…" makes
        // the assertion read the final message, not the text shown while the request runs.
        StandIns.until { !activity.loginInFlight && login(activity).feedback.text.toString() != "Connexion…" }
        assertEquals("Identifiants refusés ou compte inactif pour cette gamme.", login(activity).feedback.text.toString())
        // Correct credentials with gamme = 0 must still be refused, with the prompt to choose a
        // gamme.
        StandIns.signIn(activity, "demo", "demo1234", gamme = 0)
        StandIns.until { !activity.loginInFlight && login(activity).feedback.text.toString() != "Connexion…" }
        assertEquals("Choisissez votre gamme.", login(activity).feedback.text.toString())
        // Empty fields with gamme 1 give the identifiers message, and after all three refusals the
        // screen is still login.
        StandIns.signIn(activity, "", "", gamme = 1)
        StandIns.until { !activity.loginInFlight && login(activity).feedback.text.toString() != "Connexion…" }
        assertEquals("Renseignez vos identifiants.", login(activity).feedback.text.toString())
        assertEquals("login", activity.currentScreen)
    }

    @Test
    fun savedAccountIsRestoredAfterARestartAndANetworkFailureRetries() {
        // The first session is signed in and finished, then BackendClient.logout clears the
        // in-memory session, so the next start can reach home only from the saved account.
        StandIns.signedIn().finish()
        BackendClient.logout()
        val restored = start()
        StandIns.until { restored.currentScreen == "home" }
        restored.finish()
        BackendClient.logout()
        // With the provider down the restart cannot sign in and must land on the reconnect screen;
        // the finally block resets the flag even if a wait fails.
        StandIns.provider.down = true
        try {
            val offline = start()
            StandIns.until { offline.currentScreen == "reconnect" }
            StandIns.provider.down = false
            // Running one tick directly triggers the retry at once instead of waiting for a
            // scheduled tick.
            SessionTickRunnable(offline).run()
            StandIns.until { offline.currentScreen == "home" }
        } finally { StandIns.provider.down = false }
    }

    @Test
    fun qrPairingApprovedByAPhoneSignsIn() {
        val activity = start()
        val qr = StandIns.find<LoginQrView>(activity.window.decorView).single()
        val image = StandIns.find<ImageView>(qr)
        StandIns.until { (image.first().drawable as? BitmapDrawable)?.bitmap != null }
        val bitmap: Bitmap = (image.first().drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row with a stride of the bitmap width, the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // The image is the bare code, which zxing's detector misses for a few payloads unless told so.
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        // Each key=value pair after '#' becomes a map entry, so "…#id=ab&key=cd" gives id=ab and
        // key=cd; substringAfter('=') keeps any later '=' inside the value.
        val fragment = link.substringAfter('#').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        // Approving on the panel plays the phone's part, handing credentials to the pairing
        // identified by this id and key.
        StandIns.panel.approve(fragment.getValue("id"), fragment.getValue("key"),
            JSONObject().put("server_id", "1").put("username", "demo").put("password", "demo1234"))
        // Advancing the main looper by three seconds runs any delayed work the QR view has posted,
        // so it can pick up the approval.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        StandIns.until { activity.currentScreen == "home" }
    }

    @Test
    fun enlargedQrCodeOpensThePairingScreen() {
        val activity = start()
        login(activity).qr.performClick()
        // Clicking the enlarged QR must start PairingActivity for a result; the test returns
        // RESULT_OK with a credentials JSON string, and the main activity must sign in with it.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PairingActivity::class.java.name, started.intent.component?.className)
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra("credentials", JSONObject().put("server_id", "1").put("username", "demo").put("password", "demo1234").toString()))
        StandIns.until { activity.currentScreen == "home" }
    }

    @Test
    fun savedAccountsSwitchRenameAddAndRemove() {
        val activity = StandIns.signedIn()
        click(activity, "Mon compte")
        click(activity, "Ajouter un compte")
        assertTrue(login(activity).cancelAdd.isShown)
        // The newly added account becomes the active one, which is why demo is checked as inactive
        // below.
        StandIns.signIn(activity, "famille", "famille1234", gamme = 2)
        StandIns.until { activity.currentScreen == "home" }
        click(activity, "Mon compte")
        val accounts = StandIns.find<AccountsScreen>(activity.window.decorView).single()
        assertEquals("2 comptes enregistrés", accounts.feedback.text.toString())
        val demo = SessionStore.book(activity).list().first { it.username == "demo" }
        assertFalse(demo.active)
        // switchAccount completes asynchronously, so the wait checks both the screen and which
        // stored account is active.
        activity.switchAccount(demo)
        StandIns.until { activity.currentScreen == "home" && SessionStore.book(activity).list().first { it.active }.username == "demo" }
        SessionStore.book(activity).rename(demo.id, "Salon")
        assertEquals("Salon", SessionStore.book(activity).list().first { it.id == demo.id }.label)
        val other = SessionStore.book(activity).list().first { it.username == "famille" }
        activity.accountOptions(other)
        // Index 1 of the account options dialog removes the account, leaving only demo in the
        // book.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(listOf("demo"), SessionStore.book(activity).list().map { it.username })
    }

    private fun subscriptionLine(view: android.view.View) = StandIns.texts(view).first { it.startsWith("Fin d’abonnement") }

    @Test
    fun sessionTickShowsMaintenanceAndRenewalThenSignOutReturnsToLogin() {
        val activity = StandIns.signedIn()
        // The panel's maintenance object makes the next tick show "Maintenance en cours · "
        // followed by its message in the status line.
        StandIns.panel.maintenance = JSONObject().put("active", true).put("message", "Retour à 14 h.")
        SessionTickRunnable(activity).run()
        StandIns.until { activity.status.text.toString() == "Maintenance en cours · Retour à 14 h." }
        assertTrue(StandIns.panel.calls.contains("/api/client/experience/config"))
        val before = subscriptionLine(activity.sidebar!!)
        // Maintenance is cleared and demo renewed with 40, so the next check must clear the status
        // and change the subscription line.
        StandIns.panel.maintenance = JSONObject().put("active", false).put("message", "")
        StandIns.provider.renew("demo", 40)
        try {
            // Five minutes on, as the session's clock would be: the next check reads the provider's account again.
            val session = BackendClient::class.java.getDeclaredField("direct").apply { isAccessible = true }.get(null)
            // Zeroing checkedAt makes the last provider check look long past; setLong needs a
            // primitive long field, and renaming either field makes this reflection throw.
            session.javaClass.getDeclaredField("checkedAt").apply { isAccessible = true }.setLong(session, 0L)
            SessionTickRunnable(activity).run()
            StandIns.until { subscriptionLine(activity.sidebar!!) != before && activity.status.text.isEmpty() }
            // The sidebar and the home screen must show the same subscription line after the
            // refresh.
            assertEquals(subscriptionLine(activity.sidebar!!), subscriptionLine(StandIns.find<HomeScreen>(activity.window.decorView).single()))
        } finally { StandIns.provider.renew("demo", 10) }
        activity.settingsAction("logout")
        StandIns.until { activity.currentScreen == "login" }
        assertEquals("", BackendClient.token)
    }

    @Test
    fun remoteRemovalOfTheActiveAccountGoesBackToLogin() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        StandIns.signIn(activity, "demo", "demo1234")
        StandIns.until { activity.currentScreen == "home" }
        // Removal is queued only once the panel's presence holds an entry for demo, so the panel
        // already knows this device.
        StandIns.until { StandIns.panel.presence.values.any { it.optString("username") == "demo" } }
        StandIns.panel.queueRemoval("1", "demo")
        // Stopping the activity, letting one second pass on the looper and starting it again gives
        // it the chance to notice the queued removal when it returns to the foreground.
        controller.pause().stop()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        controller.start().resume()
        // Also waiting for connect to be enabled lets the removal work finish before the feedback
        // and the emptied book are checked.
        StandIns.until { activity.currentScreen == "login" && login(activity).connect.isEnabled }
        assertEquals("Ce compte a été retiré de cet appareil (demo).", login(activity).feedback.text.toString())
        assertTrue(SessionStore.book(activity).list().isEmpty())
    }

    @Test
    fun homeRefusesLiveInThisEditionAndOpensTheSections() {
        val activity = StandIns.signedIn()
        // The live TV tile is refused with a status message and the screen stays home, while the
        // series tile navigates.
        StandIns.find<HomeTile>(activity.window.decorView).first { it.contentDescription == "TV en direct" }.performClick()
        assertEquals("Cette rubrique ne fait pas partie de TORLANOR CINÉMA.", activity.status.text.toString())
        assertEquals("home", activity.currentScreen)
        StandIns.find<HomeTile>(activity.window.decorView).first { it.contentDescription == "Séries" }.performClick()
        assertEquals("series", activity.currentScreen)
        click(activity, "Favoris")
        assertEquals("favorites", activity.currentScreen)
        click(activity, "Assistance")
        // Assistance opens SupportActivity as a separate activity rather than a screen inside
        // MainActivity.
        assertEquals(SupportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun contactDialogOffersThePanelsContact() {
        val activity = StandIns.signedIn()
        // The contact action is taken only after the app options hold contact_url; the dialog must
        // then show the renewal message and a positive button labelled "Contacter".
        StandIns.until { AppOptions.options.has("contact_url") }
        activity.settingsAction("contact")
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Renouvellement : écrivez-nous depuis la page contact.", shadowOf(dialog).message.toString())
        assertNotNull(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).takeIf { it.text == "Contacter" })
    }
}
