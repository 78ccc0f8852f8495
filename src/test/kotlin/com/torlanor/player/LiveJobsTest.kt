package com.torlanor.player

import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Live and replay are refused in the cinema edition; these tests open them as an edition that allows them would.
 * Their graphics mode gives them a sandbox of their own, so the edition they set never reaches the other tests:
 * once the JIT has compiled AppEdition's readers, it keeps the value the field had then.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveJobsTest {
    private val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    /** Read once, so that AppEdition is loaded before its field is set. */
    private val kinds = AppEdition::class.java.getDeclaredField("kinds").also { AppEdition.kinds }

    private fun edition(value: List<String>) = unsafe.putObject(unsafe.staticFieldBase(kinds), unsafe.staticFieldOffset(kinds), value)

    @Before fun setUp() { StandIns.install(); edition(listOf("live", "replay", "movie", "series")) }

    private fun click(root: android.view.View, label: String) = StandIns.find<Button>(root).first { it.text.toString() == label && it.isShown }.performClick()
    private fun cells(activity: MainActivity) = StandIns.find<EpgGrid>(activity.window.decorView).flatMap { StandIns.find<TextView>(it) }

    /** The next PlayerActivity that the activity started. */
    private fun player(activity: MainActivity): Intent {
        var found: Intent? = null
        StandIns.until { found = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == PlayerActivity::class.java.name }; found != null }
        return found!!
    }

    private fun live(section: String = "Chaînes TV"): MainActivity {
        val activity = StandIns.signedIn()
        click(activity.window.decorView, section)
        StandIns.until { cells(activity).any { it.text.contains("Le Journal") || it.text.contains("Météo") || it.text.contains("Film") || it.text.contains("Cuisine") } }
        return activity
    }

    @Test
    fun liveGuidePreviewsTheChannelAndOpensFullScreen() {
        val activity = live()
        assertTrue(cells(activity).map { it.text.toString() }.containsAll(listOf("FR | Canal Un HD", "FR | Stade Direct")))
        cells(activity).first { it.text == "FR | Stade Direct" }.performClick()
        StandIns.until { StandIns.provider.requests.any { it.startsWith("/live/demo/demo1234/3.ts") } }
        click(activity.window.decorView, "Plein écran")
        val started = player(activity)
        assertEquals("live", started.getStringExtra("streamKind"))
        assertTrue(started.getStringExtra("url")!!.endsWith("/live/demo/demo1234/3.ts"))
        StandIns.until { cells(activity).any { it.text.contains("Ciné-club : Les Classiques") || it.text.contains("Court métrage") || it.text.contains("Le Western du soir") } }
    }

    @Test
    fun guideUnavailableIsShownPerChannel() {
        val activity = StandIns.signedIn()
        val panel = System.getProperty("torlanor.panel")
        StandIns.provider.down = true
        System.setProperty("torlanor.panel", "http://127.0.0.1:9/app/index.php")
        try {
            click(activity.window.decorView, "Chaînes TV")
            StandIns.until { cells(activity).count { it.text == "Guide indisponible" } == 4 * 3 }
        } finally { StandIns.provider.down = false; System.setProperty("torlanor.panel", panel) }
    }

    @Test
    fun pastProgrammeIsReplayed() {
        val activity = live("Replay")
        val past = cells(activity).first { (it.tag as? JSONObject)?.optBoolean("replay_available") == true }
        past.performClick()
        StandIns.until { ShadowAlertDialog.getLatestAlertDialog()?.getButton(android.app.AlertDialog.BUTTON_NEUTRAL)?.text == "Replay" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        val started = player(activity)
        assertEquals("replay", started.getStringExtra("streamKind"))
        assertTrue(started.getStringExtra("url")!!, started.getStringExtra("url")!!.contains("/timeshift/demo/demo1234/60/"))
        val player = Robolectric.buildActivity(PlayerActivity::class.java, started).setup().get()
        val controls = StandIns.find<PlaybackControls>(player.window.decorView).single()
        fun seconds(text: CharSequence) = text.toString().substringAfter(": ").split(':').fold(0) { total, part -> total * 60 + part.trim().toInt() }
        StandIns.until(30_000) { controls.playPause.text == "❚❚ Pause" && controls.durationLabel.text.startsWith("Chargé") && seconds(controls.durationLabel.text) >= 20 }
        controls.forward.performClick()
        StandIns.until { seconds(controls.positionLabel.text) in 10..14 }
        controls.playPause.performClick()
        StandIns.until { controls.playPause.text == "▶ Lecture" }
        controls.rewind.performClick()
        StandIns.until { seconds(controls.positionLabel.text) in 0..4 }
    }

    @Test
    fun dayProgrammesListTheFrenchChannelsAndOpenOrRemind() {
        val activity = StandIns.signedIn()
        click(activity.window.decorView, "Programmes du jour")
        /** The shown day's sport programmes, once loaded. */
        fun sport(): List<DailyProgram> {
            val screen = StandIns.find<DailyProgramsScreen>(activity.window.decorView).single()
            StandIns.until(30_000) { screen.programs.adapter.count > 0 && !screen.coverage.text.startsWith("Chargement") }
            screen.sport.isChecked = true
            StandIns.until { (0 until screen.programs.adapter.count).all { (screen.programs.adapter.getItem(it) as DailyProgram).channel.optString("stream_id") == "3" } }
            return (0 until screen.programs.adapter.count).map { screen.programs.adapter.getItem(it) as DailyProgram }
        }
        val now = System.currentTimeMillis() / 1000
        val today = sport()
        // In the day's last hour nothing is left to start today: the reminder is set on tomorrow's first programme.
        val items = if (today.any { it.slot.start > now }) today else { click(activity.window.decorView, "›"); StandIns.until { StandIns.find<DailyProgramsScreen>(activity.window.decorView).single().day > ProgramRules.today() }; sport() }
        val future = items.indexOfFirst { it.slot.start > now }
        val screen = StandIns.find<DailyProgramsScreen>(activity.window.decorView).single()
        screen.programs.adapter.getView(future, null, screen.programs).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val key = ReminderRules.key(activity.contentAccount, "programme:3:${items[future].slot.start}")
        ReminderReceiver().onReceive(activity, Intent("com.torlanor.player.REMIND").putExtra("key", key))
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString("android.title") == "Rappel de programme" })
        if (items !== today) { click(activity.window.decorView, "‹"); StandIns.until { StandIns.find<DailyProgramsScreen>(activity.window.decorView).single().day == ProgramRules.today() }; sport() }
        val current = today.indexOfFirst { it.slot.start <= now && it.slot.end > now }
        StandIns.find<DailyProgramsScreen>(activity.window.decorView).single().programs.performItemClick(null, current, 0)
        StandIns.until { activity.currentScreen == "live" }
    }

    @Test
    fun liveTimeShiftPausesRewindsGoesBackLiveAndChangesChannel() {
        val home = live()
        TvChannelSession.set(home.contentAccount, TvChannelSession.get(home.contentAccount))
        val data = JSONObject(BackendClient.request("/api/play", JSONObject().put("kind", "live").put("id", "1")))
        val intent = Intent(home, PlayerActivity::class.java).putExtra("streamKind", "live").putExtra("id", "1").putExtra("title", "FR | Canal Un HD")
            .putExtra("url", data.getString("url")).putExtra("userAgent", data.getString("user_agent")).putExtra("accountScope", home.contentAccount)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val controls = StandIns.find<PlaybackControls>(player.window.decorView).single()
        StandIns.until(30_000) { controls.playPause.text == "❚❚ Pause" && controls.durationLabel.text.startsWith("Retour : 00:1") }
        controls.playPause.performClick()
        StandIns.until { controls.playPause.text == "▶ Lecture" }
        controls.rewind.performClick()
        StandIns.until { controls.positionLabel.text.startsWith("−00:1") }
        controls.liveButton.performClick()
        StandIns.until { controls.positionLabel.text == "DIRECT" }
        controls.channelsButton.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TvChannelSession.get(home.contentAccount).indexOfFirst { it.optString("stream_id") == "3" })
        StandIns.until(30_000) { StandIns.provider.requests.count { it.startsWith("/live/demo/demo1234/3.ts") } >= 1 }
        controls.previousButton.performClick()
        StandIns.until(30_000) { StandIns.texts(player.window.decorView).contains("FR | Canal Un HD") }
    }
}
