package com.torlanor.player

import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class VodJobsTest {
    @Before fun setUp() = StandIns.install()

    /**
     * isShown keeps only a button a user could press, as the same label can sit in hidden panels;
     * first() fails at once when none matches.
     */
    private fun click(root: android.view.View, label: String) =
        StandIns.find<Button>(root).first { it.text.toString() == label && it.isShown }.performClick()

    /**
     * Returns once a poster row exists and the hero's play button shows; single() fails if the
     * window holds no VodBrowser or several.
     */
    private fun browse(kind: String = "Films"): Pair<MainActivity, VodBrowser> {
        val activity = StandIns.signedIn()
        click(activity.window.decorView, kind)
        val browser = StandIns.find<VodBrowser>(activity.window.decorView).single()
        StandIns.until { browser.posters.rowCount() > 0 && browser.hero.playButton.isShown }
        return activity to browser
    }

    /**
     * Titles in poster-list order; optString gives an empty string for an item without a name.
     */
    private fun names(browser: VodBrowser) = (0 until browser.posters.rowCount()).map { (browser.posters.adapter.getItem(it) as JSONObject).optString("name") }

    /**
     * The latest dialog is whichever was created last, which need not be the one the step just
     * opened.
     */
    private fun dialogTexts() = StandIns.texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)

    @Test
    fun filmsShowFoldersPostersCounterHeroAndHistory() {
        val (activity, browser) = browse()
        assertEquals(listOf("L'Évasion (2019) FHD", "Le Dîner des Amis", "Rires en Cuisine", "Nuit Blanche"), names(browser))
        assertEquals("1 / 4", browser.counter.text.toString())
        assertEquals("L'Évasion (2019) FHD", browser.hero.title.text.toString())
        val groups = (0 until browser.groups.adapter.count).map { (browser.groups.adapter.getItem(it) as VodGroup).label }
        assertEquals(listOf("Historique", "Tous les films", "Films | Action", "Films | Comédie", "Films | Adultes"), groups)
        browser.hero.playButton.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Playing from the hero records stream 101 in this account's movie recents.
        assertEquals(listOf("101"), VodRecents.rows(activity, activity.contentAccount, "movie").map { it.optString("stream_id") })
    }

    @Test
    fun hiddenAndProtectedFoldersAreKeptFromView() {
        val (activity, browser) = browse()
        FolderPreferences.toggleHidden(activity, activity.contentAccount, "movie", "22")
        ParentalControl.setPin(activity, activity.contentAccount, "1234")
        ParentalControl.setProtected(activity, activity.contentAccount, emptySet())
        ParentalControl.toggleFolder(activity, activity.contentAccount, "movie", "21")
        browser.preferencesChanged()
        // With folder 22 hidden and 21 protected, the four posters drop to the one title outside
        // both folders.
        StandIns.until { browser.posters.rowCount() == 1 }
        assertEquals(listOf("L'Évasion (2019) FHD"), names(browser))
        // Position 3 is then a protected folder, which answers with a dialog titled Dossier
        // protégé.
        browser.groups.performItemClick(null, 3, 0)
        assertEquals("Dossier protégé", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun titleSearchAndSortNarrowAndOrderThePosters() {
        val (_, browser) = browse()
        // Lower-case "diner" finds "Le Dîner des Amis", so the title filter ignores case and
        // accents.
        browser.search.setText("diner")
        StandIns.until { browser.posters.rowCount() == 1 }
        assertEquals(listOf("Le Dîner des Amis"), names(browser))
        browser.search.setText("")
        StandIns.until { browser.posters.rowCount() == 4 }
        browser.sortButton.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The sort button may open a menu first; if the latest dialog is a list, its first item
        // leads to the sort choices.
        if (shadowOf(dialog).items != null) shadowOf(dialog).clickOnItem(0)
        // The alphabetical order is found by a label holding both A and Z rather than by a fixed
        // index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(VodSort.labels.indexOfFirst { it.contains("A") && it.contains("Z") })
        StandIns.until { names(browser).first() == "L'Évasion (2019) FHD" && names(browser)[1] == "Le Dîner des Amis" && names(browser).last() == "Rires en Cuisine" }
    }

    @Test
    fun actorAndYearSearchFindsTheActorsTitles() {
        val (activity, browser) = browse()
        browser.advancedButton.performClick()
        val fields = StandIns.find<EditText>(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        // The first text field of the advanced search takes the actor; the results arrive as a new
        // list dialog.
        fields[0].setText("omar sy")
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        StandIns.until { activity.status.text.startsWith("2 titre") }
        assertEquals(listOf("Film · L'Évasion (2019) FHD", "Film · Le Dîner des Amis"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
    }

    @Test
    fun detailsSheetShowsTheFilmAndItsActions() {
        val (_, browser) = browse()
        browser.activate(browser.posters.adapter.getItem(0) as JSONObject)
        // The sheet fills in after the details load, so the wait is on a cast name rather than on
        // the dialog appearing.
        StandIns.until { dialogTexts().any { it.contains("Jean Dujardin") } }
        val texts = dialogTexts()
        assertTrue(texts.toString(), texts.any { it.contains("Un gardien de phare") })
        assertTrue(texts.toString(), texts.contains("Bande-annonce"))
        assertTrue(texts.contains("Lancer depuis un lecteur externe"))
        assertTrue(texts.contains("Versions disponibles"))
    }

    @Test
    fun seriesShowSeasonsAndEpisodesThatPlay() {
        val (activity, browser) = browse("Séries")
        browser.hero.playButton.performClick()
        // Five rows in the episode list; position 1 starts episode 2011 with a queue of 3 entries.
        StandIns.until { browser.episodes.adapter?.count == 5 }
        browser.episodes.performItemClick(null, 1, 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("2011", started.getStringExtra("id"))
        assertEquals(3, org.json.JSONArray(started.getStringExtra("queue")).length())
    }

    @Test
    fun seriesEpisodesForAnExternalPlayerAreOfferedOnlyWhileTheScreenStays() {
        val (activity, browser) = browse("Séries")
        fun external() {
            browser.activate(browser.posters.adapter.getItem(0) as JSONObject)
            StandIns.until { dialogTexts().contains("Lancer depuis un lecteur externe") }
            click(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Lancer depuis un lecteur externe")
        }
        // Null unless the latest dialog is the episode chooser, so the details sheet or any other
        // dialog does not count.
        fun episodes() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == "Épisode à lire dans un lecteur externe" }
        external()
        StandIns.until { episodes() != null }
        assertEquals(3, shadowOf(episodes()).items.size)
        episodes()!!.dismiss()
        external()
        // The second request is left running while the activity finishes; the chooser must not
        // then appear for a screen that has gone.
        activity.finish()
        val end = System.currentTimeMillis() + 2_000
        // A fixed two seconds of looper time instead of until, since the check is that the chooser
        // never comes and until only stops on success.
        while (System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(20) }
        assertEquals(null, episodes())
    }

    @Test
    fun favouritesFromTheHeroShowInTheFavouritesScreen() {
        val (activity, browser) = browse()
        browser.hero.favoriteButton.performClick()
        assertTrue("movie:101" in FavoriteLibrary.ids(activity))
        click(activity.window.decorView, "Favoris")
        val screen = StandIns.find<FavoritesScreen>(activity.window.decorView).single()
        assertEquals("Films · 1", screen.sectionButtons.getValue("movie").text.toString())
        assertEquals("L'Évasion (2019) FHD", (StandIns.find<ContinuousCatalogList>(screen).single().adapter.getItem(0) as JSONObject).optString("name"))
    }

    @Test
    fun organiseFoldersMovesAndHidesThenResets() {
        val (activity, browser) = browse()
        browser.showGroups()
        click(browser.folderPanel, "Organiser les dossiers")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = StandIns.find<ListView>(dialog.window!!.decorView).single()
        // Position 2 in the default order 20, 21, 22 is folder 22; Monter moves it up to give 20,
        // 22, 21, and the next button hides it, as the two assertions check.
        list.performItemClick(null, 2, 0)
        click(dialog.window!!.decorView, "Monter")
        click(dialog.window!!.decorView, "Masquer / afficher")
        val folders = listOf("20", "21", "22").map { JSONObject().put("category_id", it) }
        assertEquals(listOf("20", "22", "21"), FolderPreferences.sorted(activity, activity.contentAccount, "movie", folders, true).map { it.optString("category_id") })
        assertTrue(FolderPreferences.isHidden(activity, activity.contentAccount, "movie", "22"))
        // The neutral button resets the folders, and the wait covers a reset that lands after the
        // click returns.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        StandIns.until { !FolderPreferences.anyHidden(activity, activity.contentAccount, "movie") }
    }

    @Test
    fun globalSearchFindsFilmsAndSeriesThatOpen() {
        val activity = StandIns.signedIn()
        click(activity.window.decorView, "Recherche")
        StandIns.find<EditText>(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).single().setText("les")
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        StandIns.until { activity.status.text.contains("résultat") }
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
        assertTrue(items.toString(), "Série · Les Quais" in items)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("Série · Les Quais"))
        // Either text is accepted, so the wait does not depend on which part of the series sheet
        // is drawn first.
        StandIns.until { dialogTexts().any { it.contains("Fiche de la série") || it.contains("Les Quais") } }
        click(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Saisons et épisodes")
        val browser = StandIns.find<VodBrowser>(activity.window.decorView).single()
        StandIns.until { browser.episodes.isShown && browser.episodes.adapter?.count == 2 }
        assertEquals("series", activity.currentScreen)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun catalogueIsRefreshedAtStartAndOnDemandInEveryFolder() {
        val (activity, films) = browse()
        // Waits for at least four requests to the provider's API, so the start-up catalogue load
        // has been asked for before the folder is opened.
        StandIns.until { StandIns.provider.requests.count { it.startsWith("/player_api.php") } >= 4 }
        films.groups.performItemClick(null, 2, 0)
        StandIns.until { names(films) == listOf("L'Évasion (2019) FHD") }
        films.showMain()
        click(activity.window.decorView, "Séries")
        val series = StandIns.find<VodBrowser>(activity.window.decorView).single()
        StandIns.until { series.posters.rowCount() == 2 }
        // use closes what each add returned when its block ends, even when a wait inside fails.
        StandIns.provider.add("vod_streams", JSONObject().put("name", "Le Phare").put("stream_id", 106).put("category_id", "20").put("container_extension", "mp4")).use {
            StandIns.provider.add("series", JSONObject().put("name", "Les Dunes").put("series_id", 203).put("category_id", "30")).use {
                series.showMain()
                click(activity.window.decorView, "Actualiser")
                StandIns.until { activity.status.text.isEmpty() && "Les Dunes" in names(series) }
                series.showMain()
                click(activity.window.decorView, "Films")
                // The single refresh started from Séries also brings the new film into Films.
                StandIns.until { "Le Phare" in names(films) }
            }
        }
    }

    @Test
    fun catalogueFailureShowsTheErrorWithARetry() {
        val (_, browser) = browse("Séries")
        // The provider is shared by all tests through StandIns, so the finally below brings it
        // back up even if an assertion fails.
        StandIns.provider.down = true
        try {
            browser.groups.performItemClick(null, 2, 0)
            StandIns.until { browser.retryButton.isShown }
            assertTrue(browser.status.text.toString(), browser.status.text.contains("nouvelle tentative"))
            StandIns.provider.down = false
            browser.retryButton.performClick()
            StandIns.until { browser.posters.rowCount() == 2 }
        } finally { StandIns.provider.down = false }
    }
}
