package com.torlanor.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class VodJobsTest {
    @Before fun setUp() = StandIns.install()

    private fun open(activity: MainActivity, label: String) {
        StandIns.find<android.widget.Button>(activity.window.decorView).first { it.text.toString() == label }.performClick()
    }

    @Test
    fun filmsShowFoldersPostersAndCounter() {
        val activity = StandIns.signedIn()
        open(activity, "Films")
        val browser = StandIns.find<VodBrowser>(activity.window.decorView).single()
        StandIns.until { browser.posters.rowCount() > 0 }
        println(StandIns.texts(activity.window.decorView))
        assertEquals(4, browser.posters.rowCount())
        assertTrue(browser.counter.text.toString(), browser.counter.text.endsWith("/ 4"))
    }
}
