package com.torlanor.player

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private fun folders(vararg ids: String) = ids.map { JSONObject().put("category_id", it).put("category_name", "Dossier $it") }

    @Test
    fun foldersKeepTheirMovedOrderAndHiddenOnesStayInPlace() {
        val folders = folders("a", "b", "c", "d")
        FolderPreferences.move(context, "acc", "movie", folders, "c", -5)
        FolderPreferences.toggleHidden(context, "acc", "movie", "a")
        FolderPreferences.move(context, "acc", "movie", folders, "b", 1)
        assertEquals(listOf("c", "a", "d", "b"), FolderPreferences.sorted(context, "acc", "movie", folders, showHidden = true).map { it.optString("category_id") })
        assertEquals(listOf("c", "d", "b"), FolderPreferences.sorted(context, "acc", "movie", folders + folders("e")).map { it.optString("category_id") }.dropLast(1))
        assertEquals(listOf("a", "b", "c", "d"), FolderPreferences.sorted(context, "other", "movie", folders).map { it.optString("category_id") })
        FolderPreferences.reset(context, "acc", "movie")
        assertEquals(listOf("a", "b", "c", "d"), FolderPreferences.sorted(context, "acc", "movie", folders).map { it.optString("category_id") })
    }

    @Test
    fun resumeKeepsOnlyAMeaningfulPosition() {
        PlaybackProgressStore.save(context, "acc", "movie", "7", 600_000L, 5_400_000L)
        assertEquals(600_000L, PlaybackProgressStore.read(context, "acc", "movie", "7"))
        assertEquals(0L, PlaybackProgressStore.read(context, "other", "movie", "7"))
        PlaybackProgressStore.save(context, "acc", "movie", "7", 5_350_000L, 5_400_000L)
        assertEquals(0L, PlaybackProgressStore.read(context, "acc", "movie", "7"))
        PlaybackProgressStore.save(context, "acc", "movie", "8", 10_000L, 5_400_000L)
        assertEquals(0L, PlaybackProgressStore.read(context, "acc", "movie", "8"))
        assertFalse(ResumeRules.eligible(30_000L, 50_000L))
    }

    @Test
    fun episodesAndSeasonsFollowTheirNumbers() {
        val seasons = JSONObject("""{"10":[{"id":"x","episode_num":1}],"2":[{"id":"b","episode_num":2},{"id":"c"},{"id":"a","episode_num":1},{"episode_num":3}]}""")
        assertEquals(listOf("a", "b", "c", "x"), EpisodeSequence.flatten(seasons).map { it.optString("id") })
        val episodes = listOf(JSONObject().put("episode_num", 12), JSONObject(), JSONObject().put("episode_num", 3))
        assertEquals(listOf(3, 12, 0), episodes.sortedWith(EpisodeNumberComparator()).map { it.optInt("episode_num") })
        assertEquals(listOf("3", "12", "E1"), listOf("E1", "12", "3").sortedWith(EpisodeNumberComparator()))
    }

    @Test
    fun actorSearchMatchesOneActorAtATime() {
        val cast = "Jean Dujardin, Bérénice Bejo<br/>John Goodman"
        assertEquals(listOf("Jean Dujardin", "Bérénice Bejo", "John Goodman"), ActorNames.from(JSONObject().put("cast", cast)))
        assertTrue(ActorNames.matches(cast, "berenice"))
        assertTrue(ActorNames.matches(cast, "dujardin jean"))
        assertFalse(ActorNames.matches(cast, "jean goodman"))
        assertFalse(ActorNames.matches("N/A", "n"))
    }

    @Test
    fun catalogueRowsFilterAsThePresentationDoesAndThePolicyKeepsHiddenAndProtectedFoldersOut() {
        ParentalSession.attach("acc")
        val items = listOf("20" to "Zorro", "21" to "Amélie", "22" to "Amour fou").mapIndexed { index, (folder, name) ->
            JSONObject().put("stream_id", "${index + 1}").put("name", name).put("category_id", folder)
        }
        FolderPreferences.toggleHidden(context, "acc", "movie", "22")
        val rows = VodCatalog.Rows(context, "acc", "movie", items)
        assertEquals(VodPresentation.filter(context, "acc", "movie", items, "am", 0), rows.filtered("am", 0) { true })
        assertEquals(2, rows.indexOfId("3"))
        ParentalControl.setPin(context, "acc", "1357")
        ParentalControl.setProtected(context, "acc", emptySet())
        ParentalControl.toggleFolder(context, "acc", "movie", "21")
        val policy = VodCatalog.Policy.read(context, "acc", "movie")
        assertEquals(setOf("21", "22"), policy.excluded)
        assertTrue(policy.known)
        assertFalse(policy.blocked)
        ParentalSession.unlock("acc")
        assertEquals(setOf("22"), VodCatalog.Policy.read(context, "acc", "movie").excluded)
    }

    @Test
    fun wrongParentalCodesLockTheCodeForAMinute() {
        ParentalControl.setPin(context, "acc", "1357")
        repeat(5) { assertFalse(ParentalControl.verify(context, "acc", "0000")) }
        assertTrue(ParentalControl.blockedSeconds(context, "acc") in 1..60)
        assertFalse(ParentalControl.verify(context, "acc", "1357"))
    }

    @Test
    fun playerJumpsStayInTheTitleAndTracksFollowTheSavedLanguage() {
        assertEquals(0L, PlaybackMath.jump(5_000, 60_000, -10_000))
        assertEquals(60_000L, PlaybackMath.jump(55_000, 60_000, 10_000))
        val choices = listOf(PlayerTrackChoice("1", "English"), PlayerTrackChoice("2", "Français (VF)"))
        assertEquals("2", PlaybackPreferences.preferred(choices, "fr"))
        assertEquals("-1", PlaybackPreferences.preferred(choices, "off"))
        val defaults = VodTrackDefaults().apply { begin("movie", "7") }
        assertEquals(listOf(":audio-language=fr,fre,fra,any", ":sub-language=none"), defaults.mediaOptions())
    }
}
