package com.galrilin.wuffyplayer

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before fun panel() { Panel.start() }
    @After fun close() = Panel.close()

    @Test fun lockThenRowsMenuAndTile() {
        val a = Panel.open(MainActivity::class.java)
        Panel.until("the lock") { a.lock != null }
        assertNull(a.home)
        // A wrong code leaves the feed locked; the panel's code opens it.
        assertEquals(false, UnlockAttempt(a)("0000"))
        assertNull(a.unlockedFeed)
        assertEquals(true, UnlockAttempt(a)("4321"))
        UnlockCallback(a)(true)
        assertNull(a.lock)
        assertEquals(Lock.keyFor("4321"), Lock.key)
        assertNotNull(WuffyApp.feedVersion)
        assertEquals(listOf("Live", "Movies", "Series", "Lists"), a.rows.map { it.title })
        val menu = (0 until a.menuPanel.childCount).map { a.menuPanel.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        assertTrue(menu.containsAll(listOf("Live", "Movies", "Series", "Lists", "Search", "Multi view")))
        // A tile's picture shows, fetched through ImageProxy and the stand-in's image proxy.
        val box = Panel.tile(a, "Harbour Lights")
        Panel.until("the tile picture") { box.findViewById<ImageView>(R.id.tile_image).drawable != null }
        assertEquals(View.INVISIBLE, box.findViewById<View>(R.id.tile_initial).visibility)
        // A movie tile opens the details screen with that tile.
        val movie = a.rows[1].tiles[0]
        a.open(movie)
        assertEquals(DetailsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(movie, Details.tile)
        // The feed is kept for the next start and the multi view picker.
        assertFalse(a.getSharedPreferences("panel", 0).getString("home", null).isNullOrEmpty())
    }
}
