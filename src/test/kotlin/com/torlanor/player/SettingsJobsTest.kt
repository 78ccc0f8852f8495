/*
 * Exercises the settings and support parts of the app with Robolectric: settings categories and
 * their entries, family profiles behind a PIN, the parental code for rubrics and folders, support
 * tickets, the network and device diagnostics, and update download and verification. Dialog flows
 * are followed through the helpers dialog and press, which find the latest alert dialog by its
 * title and click its positive button once it is showing. Server-side replies come from
 * StandIns.panel, which the tests also use to answer tickets and hand out tracking codes. Most
 * steps are followed by StandIns.until because dialogs and network results appear asynchronously.
 */
package com.torlanor.player

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SettingsJobsTest {
    @Before fun setUp() = StandIns.install()

    /**
     * Takes the first button under root with this exact text, visible or not; throws when none
     * exists.
     */
    private fun button(root: android.view.View, label: String) = StandIns.find<Button>(root).first { it.text.toString() == label }
    /**
     * Returns the latest alert dialog only while it is showing and its title equals the given one,
     * otherwise null, so a closed or differently titled dialog never matches.
     */
    private fun dialog(title: String) = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title.toString() == title }
    /** Presses the dialog's positive button once the dialog has installed its own listener. */
    private fun press(title: String) {
        StandIns.until { dialog(title) != null }
        dialog(title)!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Opens settings through the "Paramètres" button and expects exactly one SettingsScreen in the
     * decor view.
     */
    private fun settings(activity: MainActivity): SettingsScreen {
        button(activity.window.decorView, "Paramètres").performClick()
        return StandIns.find<SettingsScreen>(activity.window.decorView).single()
    }

    @Test
    fun settingsListTheFiveCategoriesAndTheirActionsWork() {
        val activity = StandIns.signedIn()
        val screen = settings(activity)
        // Comparing keys.toList() with a list checks the order of the categories as well as which
        // ones exist.
        assertEquals(listOf("account", "playback", "catalog", "support", "application"), screen.categoryButtons.keys.toList())
        screen.select("playback")
        val titles = (0 until screen.entries.adapter.count).map { (screen.entries.adapter.getItem(it) as SettingsOption).title }
        assertEquals(listOf("Lecteur intégré", "Mode de lecture", "Épisode suivant automatique"), titles)
        // Item 2 is "Épisode suivant automatique"; one click turns auto-next off and its
        // description to "Désactivé", which shows it was on before.
        screen.entries.performItemClick(null, 2, 0)
        assertFalse(PlaybackPreferences.autoNext(activity, activity.contentAccount))
        assertEquals("Désactivé", (screen.entries.adapter.getItem(2) as SettingsOption).description)
        // A position of 600_000 out of 5_400_000 is saved for movie 101; clicking "resume" at
        // index 1 of the catalog entries must bring the stored position back to 0.
        PlaybackProgressStore.save(activity, activity.contentAccount, "movie", "101", 600_000L, 5_400_000L)
        screen.select("catalog")
        assertEquals(listOf("folders", "resume"), (0 until screen.entries.adapter.count).map { (screen.entries.adapter.getItem(it) as SettingsOption).id })
        screen.entries.performItemClick(null, 1, 0)
        assertEquals(0L, PlaybackProgressStore.read(activity, activity.contentAccount, "movie", "101"))
        screen.select("support")
        // Index 2 of support opens a choice dialog; picking its first item must change that
        // entry's description to "Désactivés".
        screen.entries.performItemClick(null, 2, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Désactivés", (screen.entries.adapter.getItem(2) as SettingsOption).description)
        screen.select("application")
        // The first application entry must start DiagnosticsActivity.
        screen.entries.performItemClick(null, 0, 0)
        assertEquals(DiagnosticsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun familyProfileWithAPinHasItsOwnFavourites() {
        val activity = StandIns.signedIn()
        val main = activity.contentAccount
        // The favourite is stored for the main account so the later check shows the new profile
        // starts without it.
        FavoriteLibrary.toggle(activity, main, "movie", JSONObject().put("stream_id", "101").put("name", "L'Évasion"))
        activity.settingsAction("family")
        // Index 1 of the family list opens the "Nouveau profil" form, whose first EditText takes
        // the name and the second the PIN.
        shadowOf(dialog("Profils familiaux")).clickOnItem(1)
        StandIns.find<EditText>(dialog("Nouveau profil")!!.window!!.decorView).let { it[0].setText("Léa"); it[1].setText("4321") }
        press("Nouveau profil")
        StandIns.until { dialog("Profils familiaux") != null }
        // The same index now opens a PIN prompt instead, which the wait detects by an EditText
        // appearing in the latest dialog.
        shadowOf(dialog("Profils familiaux")).clickOnItem(1)
        StandIns.until { ShadowAlertDialog.getLatestAlertDialog().isShowing && StandIns.find<EditText>(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).isNotEmpty() }
        val pin = ShadowAlertDialog.getLatestAlertDialog()
        // A wrong PIN must leave contentAccount unchanged, and the same dialog is reused for the
        // correct "4321".
        StandIns.find<EditText>(pin.window!!.decorView).single().setText("0000")
        pin.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Here until is given a condition that already holds, so it only serves to let pending
        // work run before contentAccount is compared.
        StandIns.until { true }
        assertEquals(main, activity.contentAccount)
        StandIns.find<EditText>(pin.window!!.decorView).single().setText("4321")
        pin.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        StandIns.until { activity.contentAccount != main }
        assertEquals("Léa", FamilyStore.label(activity))
        // Favourites belong to the content account, so the new profile sees none of the main
        // account's.
        assertTrue(FavoriteLibrary.ids(activity, activity.contentAccount).isEmpty())
        // After the switch the parental session must be attached to the profile's account.
        assertEquals(activity.contentAccount, ParentalSession.currentAccount())
    }

    @Test
    fun parentalCodeGuardsItsMenuAndProtectsAFolderUntilItIsGiven() {
        val activity = StandIns.signedIn()
        activity.settingsAction("parental")
        // Item 0 of the parental menu sets the code; once it is enabled, movie 101 in category 20
        // must be blocked.
        shadowOf(dialog("Contrôle parental")).clickOnItem(0)
        StandIns.find<EditText>(dialog("Code parental")!!.window!!.decorView).single().setText("2468")
        press("Code parental")
        StandIns.until { ParentalControl.enabled(activity, activity.contentAccount) }
        assertTrue(ContentAccess.blocked(activity, "movie", JSONObject().put("stream_id", "101").put("category_id", "20")))
        // With a code set, the parental menu is gated behind "Code parental actuel"; a wrong entry
        // sets the field error "Code incorrect." and keeps the gate open.
        activity.settingsAction("parental")
        val gate = dialog("Code parental actuel")!!
        StandIns.until { true }
        StandIns.find<EditText>(gate.window!!.decorView).single().setText("1111")
        gate.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Code incorrect.", StandIns.find<EditText>(gate.window!!.decorView).single().error.toString())
        assertTrue(gate.isShowing)
        StandIns.find<EditText>(gate.window!!.decorView).single().setText("2468")
        gate.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Items 1 and 2 edit protected rubrics and protected folders; in "Films", item 1 is
        // toggled and saved.
        shadowOf(dialog("Contrôle parental")).clickOnItem(1)
        StandIns.until { true }
        shadowOf(dialog("Rubriques protégées")).clickOnItem(0)
        press("Rubriques protégées")
        activity.settingsAction("parental")
        shadowOf(dialog("Contrôle parental")).clickOnItem(2)
        shadowOf(dialog("Dossiers protégés")).clickOnItem(0)
        StandIns.until { dialog("Films") != null }
        shadowOf(dialog("Films")).clickOnItem(1)
        press("Films")
        // Clearing and re-attaching the parental session drops the earlier correct entry, so the
        // checks below see the account locked.
        ParentalSession.clear(); ParentalSession.attach(activity.contentAccount)
        // Category 20 must no longer be blocked outright, while category 21 asks for the code
        // through "Dossier protégé".
        assertFalse(ContentAccess.blocked(activity, "movie", JSONObject().put("category_id", "20")))
        var opened = false
        // The block must run only after the right code: "1111" leaves opened false, "2468" sets
        // it.
        ContentAccess.run(activity, "movie", JSONObject().put("category_id", "21")) { opened = true }
        StandIns.until { true }
        val prompt = dialog("Dossier protégé")!!
        StandIns.find<EditText>(prompt.window!!.decorView).single().setText("1111")
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(opened)
        StandIns.find<EditText>(prompt.window!!.decorView).single().setText("2468")
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(opened)
        activity.settingsAction("parental")
        // Item 3 must turn parental control off for the account.
        shadowOf(dialog("Contrôle parental")).clickOnItem(3)
        StandIns.until { !ParentalControl.enabled(activity, activity.contentAccount) }
    }

    /**
     * Builds SupportActivity from the intent MainActivity has just started, so it receives the
     * same extras.
     */
    private fun support(activity: MainActivity) =
        Robolectric.buildActivity(SupportActivity::class.java, shadowOf(activity).nextStartedActivity).setup()

    @Test
    fun supportRequestIsAnsweredRepliedAndClaimedElsewhere() {
        val activity = StandIns.signedIn()
        activity.settingsAction("support")
        val screen = support(activity).get()
        // Waiting for "Nouvelle demande" to be enabled lets the screen finish loading before the
        // request is made.
        StandIns.until { button(screen.window.decorView, "Nouvelle demande").isEnabled }
        button(screen.window.decorView, "Nouvelle demande").performClick()
        StandIns.until { dialog("Nouvelle demande d’assistance") != null }
        // Only the second field, the message, is filled.
        StandIns.find<EditText>(dialog("Nouvelle demande d’assistance")!!.window!!.decorView)[1].setText("Le film s’arrête.")
        press("Nouvelle demande d’assistance")
        val sent = Regex("Votre demande n°([0-9]+) a été envoyée")
        StandIns.until { StandIns.texts(screen.window.decorView).any { sent.containsMatchIn(it) } }
        // groupValues[1] is the captured digits, so "Votre demande n°42 a été envoyée" yields 42
        // for the panel to answer.
        val id = StandIns.texts(screen.window.decorView).firstNotNullOf { sent.find(it) }.groupValues[1].toLong()
        StandIns.panel.answerTicket(id, "Essayez le mode compatibilité.")
        button(screen.window.decorView, "Actualiser").performClick()
        StandIns.until { StandIns.texts(screen.window.decorView).any { it.contains("Essayez le mode compatibilité.") } }
        StandIns.find<EditText>(screen.window.decorView).last().setText("Merci, cela fonctionne.")
        button(screen.window.decorView, "Envoyer").performClick()
        StandIns.until { StandIns.texts(screen.window.decorView).contains("Votre réponse a été envoyée.") }
        // The ticket's tracking code is read from the panel before switching accounts, so the
        // second account can claim the same ticket.
        val code = StandIns.panel.code(id)
        // beginAddAccount followed by signing in as famille with gamme 2 makes a different account
        // active before support is opened again.
        activity.beginAddAccount()
        StandIns.signIn(activity, "famille", "famille1234", 2)
        StandIns.until { activity.currentScreen == "home" }
        activity.settingsAction("support")
        val elsewhere = support(activity).get()
        StandIns.until { button(elsewhere.window.decorView, "Code de suivi").isEnabled }
        button(elsewhere.window.decorView, "Code de suivi").performClick()
        StandIns.find<EditText>(dialog("Rattacher une demande")!!.window!!.decorView).single().setText(code)
        press("Rattacher une demande")
        StandIns.until { StandIns.texts(elsewhere.window.decorView).contains("La demande a été ajoutée à votre boîte Assistance.") }
        // A later answer on the claimed ticket must appear as "Nouvelle réponse" in a freshly
        // opened support screen.
        StandIns.panel.answerTicket(id, "Bonne journée.")
        activity.settingsAction("support")
        val inbox = support(activity).get()
        StandIns.until { StandIns.texts(inbox.window.decorView).any { it.contains("Nouvelle réponse") } }
    }

    @Test
    fun supportCallThatFailsSaysSo() {
        val activity = StandIns.signedIn()
        activity.settingsAction("support")
        val screen = support(activity).get()
        StandIns.until { button(screen.window.decorView, "Code de suivi").isEnabled }
        button(screen.window.decorView, "Code de suivi").performClick()
        // An unknown code must be reported with "Code inconnu." on the support screen.
        StandIns.find<EditText>(dialog("Rattacher une demande")!!.window!!.decorView).single().setText("ZZZZZZ")
        press("Rattacher une demande")
        StandIns.until { StandIns.texts(screen.window.decorView).any { it.contains("Code inconnu.") } }
    }

    @Test
    fun networkTestMeasuresAgainstThePanel() {
        val activity = StandIns.signedIn()
        val screen = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        StandIns.find<Button>(screen.window.decorView).first { it.isEnabled && it.text.toString().contains("Lancer") }.performClick()
        // The wait gets an explicit limit of 60_000 because the upload line appears only after the
        // whole measurement.
        StandIns.until(60_000) { StandIns.texts(screen.window.decorView).any { it.startsWith("Débit montant : ") && it.contains("Mb") } }
        val texts = StandIns.texts(screen.window.decorView)
        // Passing texts.toString() as the message prints every shown line on failure; the run must
        // find no public IPv4 and none of the five HTTP requests failing.
        assertTrue(texts.toString(), texts.any { it.startsWith("IPv4 publique : Non détectée") })
        assertTrue(texts.toString(), texts.any { it.startsWith("Latence HTTP : ") && it.endsWith("0/5 requêtes en échec") })
        // The run must end with a call to /diagnostics/finish on the panel.
        StandIns.until { StandIns.panel.calls.contains("/diagnostics/finish") }
        activity.finish()
    }

    @Test
    fun deviceDiagnosticIsSentAsAReport() {
        StandIns.signedIn()
        val screen = Robolectric.buildActivity(DeviceDiagnosticsActivity::class.java).setup().get()
        button(screen.window.decorView, "Lancer le diagnostic").performClick()
        // The wait relies on the send button being enabled only once the diagnostic has a report
        // to send.
        StandIns.until { button(screen.window.decorView, "Envoyer ce rapport à l’assistance").isEnabled }
        assertTrue(StandIns.texts(screen.window.decorView).any { it.contains("Accès réussi depuis cet appareil") })
        button(screen.window.decorView, "Envoyer ce rapport à l’assistance").performClick()
        press("Envoyer le diagnostic ?")
        // The toast must report a number other than 0.
        StandIns.until { ShadowToast.getTextOfLatestToast()?.startsWith("Rapport n°") == true }
        assertNotEquals("Rapport n°0 transmis.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateIsFoundDownloadedAndRefusedWhenItFailsVerification() {
        StandIns.signedIn()
        val screen = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
        StandIns.until { StandIns.texts(screen.window.decorView).any { it.startsWith("Version 1.1 disponible") } }
        button(screen.window.decorView, "Télécharger la mise à jour").performClick()
        // A downloaded file that fails verification is refused, and no torlanor-update.apk may
        // remain in the cache directory.
        StandIns.until { StandIns.texts(screen.window.decorView).any { it.contains("Fichier refusé") } }
        assertFalse(java.io.File(screen.cacheDir, "torlanor-update.apk").exists())
    }

    @Test
    fun verifiedUpdateIsHandedToTheInstaller() {
        StandIns.signedIn()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // The device's package manager reads the archive; here it reports the signer and version
        // that a genuine update of this app carries.
        fun info(code: Long) = android.content.pm.PackageInfo().apply {
            packageName = app.packageName; longVersionCode = code
            signingInfo = org.robolectric.shadow.api.Shadow.newInstanceOf(android.content.pm.SigningInfo::class.java).also {
                org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowSigningInfo>(it).setSignatures(arrayOf(android.content.pm.Signature("0a0b0c")))
            }
        }
        // The installed package gets the same signer as the archive, so only the version code
        // differs: 1 installed against 11 offered.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = info(1).signingInfo
        // Archive info is registered under both the partial and final file names, so whichever
        // path is read reports the same package at version 11.
        listOf("torlanor-update.part", "torlanor-update.apk").forEach { pm.setPackageArchiveInfo(java.io.File(app.cacheDir, it).absolutePath, info(11)) }
        // Granting install permission lets the flow reach the installer instead of asking for it.
        pm.setCanRequestPackageInstalls(true)
        val screen = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
        StandIns.until { StandIns.texts(screen.window.decorView).any { it.startsWith("Version 1.1 disponible") } }
        button(screen.window.decorView, "Télécharger la mise à jour").performClick()
        StandIns.until { StandIns.texts(screen.window.decorView).contains("Installer la mise à jour") }
        button(screen.window.decorView, "Installer la mise à jour").performClick()
        var installer: Intent? = null
        // generateSequence drains started intents until null and keeps the first ACTION_VIEW one,
        // so other intents the screen started are skipped.
        StandIns.until { installer = generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; installer != null }
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // Reading the installer's content URI must give back exactly the bytes the panel served.
        assertTrue(StandIns.panel.update.contentEquals(app.contentResolver.openInputStream(installer!!.data!!)!!.readBytes()))
    }
}
