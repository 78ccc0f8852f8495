package com.torlanor.player

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class PlayerJobsTest {
    @Before fun setUp() = StandIns.install()

    private lateinit var home: MainActivity

    /** Plays what MainActivity hands to the player, as the device would start it. */
    private fun player(intent: Intent): Pair<ActivityController<PlayerActivity>, PlaybackControls> {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        return controller to StandIns.find<PlaybackControls>(controller.get().window.decorView).single()
    }

    private fun film(): Intent {
        if (!::home.isInitialized) home = StandIns.signedIn()
        home.window.decorView.let { StandIns.find<android.widget.Button>(it).first { b -> b.text == "Films" }.performClick() }
        val browser = StandIns.find<VodBrowser>(home.window.decorView).single()
        StandIns.until { browser.hero.playButton.isShown }
        browser.hero.playButton.performClick()
        return shadowOf(home).nextStartedActivity
    }

    /** An installed app whose activity takes the filter's intents. */
    private fun install(component: ComponentName, filter: IntentFilter) {
        val app = android.content.pm.ApplicationInfo().apply { packageName = component.packageName; enabled = true }
        shadowOf(home.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = component.packageName; applicationInfo = app })
        shadowOf(home.packageManager).addOrUpdateActivity(android.content.pm.ActivityInfo().apply {
            packageName = component.packageName; name = component.className; exported = true; enabled = true; applicationInfo = app
        })
        shadowOf(home.packageManager).addIntentFilterForActivity(component, filter)
    }

    private fun elapse(seconds: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

    @Test
    fun filmPlaysWithTheProvidersAgentAndResumesWhereItStopped() {
        val (controller, controls) = player(film())
        StandIns.until { controls.playPause.text == "❚❚ Pause" }
        assertTrue(StandIns.provider.requests.toString(), "/movie/demo/demo1234/101.mp4 ${NetworkIdentity.DEFAULT}" in StandIns.provider.requests)
        assertEquals("1:30:00", controls.durationLabel.text.toString())
        elapse(120)
        controls.playPause.performClick()
        controller.pause().stop().destroy()
        val saved = PlaybackProgressStore.read(home, home.contentAccount, "movie", "101")
        assertTrue(saved.toString(), saved in 100_000L..130_000L)
        val (_, again) = player(film())
        StandIns.until { again.playPause.text == "❚❚ Pause" && again.positionLabel.text.startsWith("02:") }
    }

    @Test
    fun controlsActOnTheEngine() {
        val (controller, controls) = player(film())
        StandIns.until { controls.playPause.text == "❚❚ Pause" }
        fun seconds() = controls.positionLabel.text.split(':').fold(0) { total, part -> total * 60 + part.toInt() }
        val start = seconds()
        controls.forward.performClick()
        StandIns.until { seconds() in start + 10..start + 12 }
        controls.rewind.performClick()
        StandIns.until { seconds() in start..start + 3 }
        controls.rate.performClick()
        StandIns.until { controls.rate.text.toString() == "1.25×" }
        controls.playPause.performClick()
        StandIns.until { controls.playPause.text == "▶ Lecture" }
        pick(controls, "Audio · English")
        pick(controls, "Sous-titres · Français")
        assertEquals("English [en]" to "Français [fr]", selected(controller.get()))
        // A new mode reopens the stream: until its duration is known, ±10 s are off and do nothing.
        val before = seconds()
        controls.modeButton.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertTrue(!controls.forward.isEnabled)
        controls.forward.performClick()
        StandIns.until { controls.playPause.text == "❚❚ Pause" && controls.forward.isEnabled }
        assertTrue("${seconds()} after $before", seconds() in before..before + 3)
        // A failed reopen holds the controls; once « Réessayer » plays again, they hide after 5 s.
        StandIns.provider.down = true
        controls.modeButton.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        StandIns.until { StandIns.texts(controller.get().window.decorView).any { it.endsWith(" · Réessayer") } }
        StandIns.provider.down = false
        StandIns.find<android.widget.Button>(controls).first { it.text == "Réessayer" }.performClick()
        StandIns.until { controls.playPause.text == "❚❚ Pause" }
        elapse(6)
        assertTrue(controls.visibility != android.view.View.VISIBLE)
        controller.get().onBackPressed()
        assertTrue(!controller.get().isFinishing)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // A later film starts on the saved languages, and ExoPlayer takes a new choice too.
        val (later, laterControls) = player(Intent(film()).putExtra("id", "103").putExtra("title", "Le Dîner des Amis"))
        StandIns.until { laterControls.playPause.text == "❚❚ Pause" && selected(later.get()) == ("English [en]" to "Français [fr]") }
        StandIns.find<android.widget.Button>(later.get().window.decorView).first { it.text == "Lecteur : VLC" }.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        StandIns.until { laterControls.playPause.text == "❚❚ Pause" && selected(later.get()) == ("English · en" to "Français · fr") }
        pick(laterControls, "Audio · Français")
        pick(laterControls, "Sous-titres · Sans sous-titres")
        assertEquals("Français · fr" to "-1", selected(later.get()))
    }

    private fun pick(controls: PlaybackControls, label: String) {
        controls.languages.performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        dialog.clickOnItem(dialog.items.indexOfFirst { it.startsWith(label) })
    }

    /** The names of the engine's selected audio and subtitle tracks ("-1" for none). */
    private fun selected(activity: PlayerActivity): Pair<String, String> {
        val engine = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(activity) as EnginePlayer
        fun name(all: Array<EngineTrack>, id: String) = all.firstOrNull { it.id == id }?.name ?: id
        return name(engine.getAllAudioTracks(), engine.getSelectedAudioTrack()) to name(engine.getAllSpuTracks(), engine.getSelectedSpuTrack())
    }

    @Test
    fun engineChoiceSwitchesToExoPlayerAndKeepsPlaying() {
        val (controller, controls) = player(film())
        StandIns.until { controls.playPause.text == "❚❚ Pause" }
        val engine = StandIns.find<android.widget.Button>(controller.get().window.decorView).first { it.text == "Lecteur : VLC" }
        engine.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        StandIns.until { engine.text == "Lecteur : ExoPlayer" && controls.playPause.text == "❚❚ Pause" }
        assertEquals("exo", PlayerChoice.engine(home, home.contentAccount))
    }

    @Test
    fun episodesFollowEachOtherUnlessAutoNextIsOff() {
        home = StandIns.signedIn()
        val queue = EpisodeSequence.from(EpisodeSequence.flatten(JSONObject(StandIns.provider.let {
            BackendClient.request("/api/catalog", JSONObject().put("action", "get_series_info").put("series_id", "201"))
        }).getJSONObject("episodes")), 0)
        val intent = Intent(home, PlayerActivity::class.java).putExtra("streamKind", "series").putExtra("id", "2011")
            .putExtra("queue", queue).putExtra("accountScope", home.contentAccount).putExtra("title", "S01E01")
        val (_, controls) = player(intent)
        StandIns.until { controls.playPause.text == "❚❚ Pause" }
        assertTrue(controls.nextButton.isEnabled)
        elapse(2_700)
        StandIns.until { "/series/demo/demo1234/2012.mp4 ${NetworkIdentity.DEFAULT}" in StandIns.provider.requests }
        PlaybackPreferences.setAutoNext(home, home.contentAccount, false)
        StandIns.until { controls.playPause.text == "❚❚ Pause" }
        elapse(2_700)
        StandIns.until { StandIns.texts(controls.rootView).contains("Lecture terminée") }
        assertTrue(StandIns.provider.requests.none { it.startsWith("/series/demo/demo1234/2021") })
    }

    @Test
    fun playUrlThatFailsShowsTheErrorWithARetry() {
        home = StandIns.signedIn()
        val (controller, _) = player(Intent(home, PlayerActivity::class.java).putExtra("streamKind", "movie").putExtra("id", "abc").putExtra("accountScope", home.contentAccount))
        StandIns.until { StandIns.texts(controller.get().window.decorView).any { it.startsWith("Identifiant de contenu invalide.") } }
    }

    @Test
    fun trailerVideoLinkPlaysInThePlayerAndOtherLinksOpenTheBrowser() {
        home = StandIns.signedIn()
        VodTrailer.open(home, VodTrailer.Link("${StandIns.provider.url}/movie/demo/demo1234/103.mp4", true), "Le Dîner des Amis")
        val intent = shadowOf(home).nextStartedActivity
        assertEquals("trailer", intent.getStringExtra("streamKind"))
        val (_, controls) = player(intent)
        StandIns.until { controls.playPause.text == "❚❚ Pause" }
        VodTrailer.open(home, VodTrailer.parse("dQw4w9WgXcQ")!!, "L'Évasion")
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun externalPlayerGetsTheStreamAndTheM3uExportCarriesIt() {
        home = StandIns.signedIn()
        install(ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataType("video/*") })
        install(ComponentName("org.example.files", "org.example.files.Save"),
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("audio/x-mpegurl") })
        val item = JSONObject().put("stream_id", "103").put("name", "Le Dîner des Amis").put("category_id", "21")
        Experience.external(home, "movie", item)
        fun players() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title.startsWith("Lecteur externe") }
        StandIns.until { players() != null }
        shadowOf(players()).clickOnItem(0)
        val started = shadowOf(home).nextStartedActivity
        assertEquals("org.videolan.vlc", started.`package`)
        assertEquals(Uri.parse("${StandIns.provider.url}/movie/demo/demo1234/103.mp4"), started.data)
        Experience.external(home, "movie", item)
        StandIns.until { players() != null }
        shadowOf(players()).clickOnItem(7)
        val chooser = shadowOf(home).nextStartedActivity
        val uri = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val text = home.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(text, text.startsWith("#EXTM3U") && text.contains("/movie/demo/demo1234/103.mp4"))
    }
}
