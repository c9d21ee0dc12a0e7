package com.galrilin.wuffyplayer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** One test a job, each through the screens as the app joins them, against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val base get() = Panel.server.base()

    @Before fun panel() {
        Panel.start()
        Parental.lockNow()
    }

    @After fun close() = Panel.close()

    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity.also { assertNotNull(it) }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** A tile of the panel's feed, opened from the home screen as a viewer would; the screen it starts. */
    private fun open(title: String): Intent {
        val home = Panel.home()
        home.open(home.rows.flatMap { it.tiles }.first { it.title == title })
        return started(home)
    }

    private fun details(title: String): DetailsActivity =
        Panel.open(DetailsActivity::class.java, open(title)).also { Ads.configure(it, null) }

    @Test fun appStartRefreshesTheFeedAwayFromHome() {
        Lock.key = Lock.keyFor("4321")
        WuffyApp.feedVersion = "old"
        val a = Panel.open(ParentalActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        Panel.until("a fresh feed") { WuffyApp.feedVersion != "old" }
        assertTrue(Details.addons.isNotEmpty())
        assertNotNull(a.getSharedPreferences("panel", 0).getString("home", null))
        // A feed that has turned locked sends the viewer back to the lock.
        Lock.key = ""
        WuffyApp.feedVersion = "old"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        Panel.until("the lock") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started(a).component?.className)
    }

    @Test fun channelListsFromM3uAndJsonWithGuide() {
        fun list(file: String) = Panel.open(ChannelListActivity::class.java, Intent().putExtra("url", "$base/$file").putExtra("title", file))
        fun row(a: ChannelListActivity, name: String): View {
            Panel.until("$name in $a") { Panel.rows(a.findViewById(R.id.channels)).any { texts(it).contains(name) } }
            return Panel.rows(a.findViewById(R.id.channels)).first { texts(it).contains(name) }
        }
        val m3u = list("playlist.m3u")
        val news = row(m3u, "World News")
        Panel.until("the guide") { texts(news.findViewById(R.id.now)).single().contains("Headlines") }
        assertTrue(texts(news.findViewById(R.id.next)).single().contains("Weather"))
        assertTrue(Panel.rows(m3u.findViewById(R.id.groups)).flatMap(::texts).containsAll(listOf("News", "Sport")))
        Ads.configure(m3u, null)
        news.performClick()
        assertEquals("$base/media/world-news.ts", started(m3u).getStringExtra("url"))
        val json = list("channels.json")
        Panel.until("the guide") { texts(row(json, "Music Box").findViewById(R.id.now)).single().contains("Top Hits") }
    }

    @Test fun detailsListEpisodesAndSources() {
        val series = details("Coast Guard")
        Panel.until("episodes") { series.findViewById<TextView>(R.id.status).text.contains("2") }
        assertEquals(series.getString(R.string.season_n, 1) + "  ·  " +
            series.resources.getQuantityString(R.plurals.n_episodes, 2, 2), series.findViewById<TextView>(R.id.status).text.toString())
        val lines = Panel.rows(series.findViewById(R.id.list)).flatMap(::texts)
        assertTrue(lines.any { "Storm" in it } && lines.any { "Fog" in it } && lines.none { "Ice" in it })
        val movie = details("Night Train")
        Panel.until("sources") { Panel.rows(movie.findViewById(R.id.list)).any { texts(it).any { t -> t.contains("1080p") } } }
    }

    @Test fun playerPlaysMovieEpisodeAndLiveWithFailover() {
        val movie = details("Harbour Lights")
        movie.findViewById<View>(R.id.play).performClick()
        val asked = started(movie)
        assertEquals("$base/media/harbour.mp4", asked.getStringExtra("watch"))
        val p = Panel.open(PlayerActivity::class.java, asked)
        assertEquals(Uri.parse("$base/media/harbour.mp4"), p.player!!.currentMediaItem!!.localConfiguration!!.uri)
        Panel.until("the panel hears of it") { "playing Harbour Lights" in Panel.server.reports }
        val series = details("Coast Guard")
        Panel.until("episodes") { Panel.rows(series.findViewById(R.id.list)).size == 2 }
        Panel.rows(series.findViewById(R.id.list))[1].performClick()
        val ep = Panel.open(PlayerActivity::class.java, started(series).putExtra("start", 45_000L))
        assertEquals(Uri.parse("$base/media/cg-1-2.mp4"), ep.player!!.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals(45_000L, ep.player!!.currentPosition)
        // A live channel whose sources all fail moves on to the next, then closes.
        val live = Panel.open(PlayerActivity::class.java, Intent().putExtra("url", "$base/media/news.ts")
            .putStringArrayListExtra("sources", arrayListOf("$base/media/news.ts", "$base/media/news-hd.ts")))
        Panel.until("the second source") { live.index == 1 }
        Panel.until("the end") { live.isFinishing }
        assertEquals(live.getString(R.string.no_sources), ShadowToast.getTextOfLatestToast())
    }

    @Test fun favouritesAddAndRemove() {
        val a = details("Harbour Lights")
        val button = a.findViewById<TextView>(R.id.favorite)
        button.performClick()
        assertEquals(listOf("Harbour Lights"), Favorites.list(a).map { it.title })
        assertEquals(a.getString(R.string.is_favorite), button.text.toString())
        button.performClick()
        assertTrue(Favorites.list(a).isEmpty())
        assertEquals(a.getString(R.string.add_favorite), button.text.toString())
    }

    @Test fun continueWatchingResumesAndDropsWhenDone() {
        val a = details("Harbour Lights")
        a.findViewById<View>(R.id.play).performClick()
        val key = started(a).getStringExtra("watch")!!
        val url = "$base/media/harbour.mp4"
        Watching.progress(a, key, 83_000, 3_600_000, url)
        val home = Panel.home()
        assertEquals("Continue watching", home.rows[0].title)
        assertEquals("Harbour Lights", home.rows[0].tiles.single().title)
        val again = details("Harbour Lights")
        assertEquals(again.getString(R.string.resume_at, "1:23"), again.findViewById<TextView>(R.id.play).text.toString())
        again.findViewById<View>(R.id.play).performClick()
        assertEquals(83_000L, started(again).getLongExtra("start", 0))
        // Past 92 % a movie counts as watched and leaves the row.
        Watching.progress(a, key, 3_400_000, 3_600_000, url)
        assertNull(Watching.get(a, home.rows[0].tiles.single()))
    }

    @Test fun searchTitlesPeopleChannelsAndShortQuery() {
        Panel.home()
        val a = Panel.open(SearchActivity::class.java)
        val query = a.findViewById<EditText>(R.id.query)
        fun search(q: String) {
            query.setText(q)
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        search("n")
        assertEquals(0, a.token)
        search("night")
        Panel.until("addon answers") { a.found.shows.isNotEmpty() && a.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(listOf("Night Train"), a.found.vod.map { it.title })
        assertEquals(listOf("Night Shift"), a.found.shows.map { it.title })
        search("news")
        Panel.until("channels") { a.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertTrue(a.found.channels.map { it.title }.containsAll(listOf("News One", "News One HD", "World News")))
        search("zzzz")
        Panel.until("nothing") { a.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(a.getString(R.string.no_results, "zzzz"), a.findViewById<TextView>(R.id.status).text.toString())
        val person = Panel.open(SearchActivity::class.java, Intent().putExtra(SearchActivity.EXTRA_PERSON, "Ada Stone"))
        Panel.until("the filmography") { person.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertTrue(Panel.rows(person.findViewById(R.id.results)).flatMap(::texts).let { t ->
            t.any { "Harbour Lights" in it } && t.any { "Coast Guard" in it } })
    }

    @Test fun multiViewPickerFillsTwoSlots() {
        Panel.home()
        val a = Panel.open(MultiViewActivity::class.java)
        val picker = a.findViewById<RecyclerView>(R.id.picker_list)
        fun pick(label: String) = Panel.rows(picker).first { texts(it).single().endsWith(label) }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        pick("2 screens")
        for ((slot, title) in listOf(0 to "News One", 1 to "News One HD")) {
            a.findViewById<View>(if (slot == 0) R.id.slot_0 else R.id.slot_1).performClick()
            pick("Live")
            pick(title)
            val label = a.findViewById<TextView>(if (slot == 0) R.id.label_0 else R.id.label_1)
            assertEquals(title, label.text.toString())
            assertEquals(View.VISIBLE, label.visibility)
        }
        assertEquals(View.GONE, a.pickerOverlay.visibility)
    }

    @Test fun webPageStreamIsCaught() {
        val a = Panel.open(WebActivity::class.java, Intent().putExtra(WebActivity.EXTRA_URL, "$base/guide.xml"))
        Ads.configure(a, null)
        val web = shadowOf(a.findViewById<android.webkit.WebView>(R.id.webview))
        val stream = "$base/media/caught.m3u8"
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(stream)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Cookie" to "s=1")
        }
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(a.findViewById(R.id.webview), request))
        val play = started(a)
        assertEquals(stream, play.getStringExtra("url"))
        assertEquals("s=1", play.getStringExtra("cookie"))
        assertEquals("$base/guide.xml", play.getStringExtra("referer"))
    }

    @Test fun parentalWrongThenRightPin() {
        val a = Panel.open(ParentalActivity::class.java)
        Parental.setPin(a, "2468")
        Parental.setEnabled(a, true)
        var opened = false
        Parental.ask(a, 0) { opened = true }
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val box = dialog.findViewById<ViewGroup>(android.R.id.custom)
        fun type(pin: String) {
            views(box).filterIsInstance<EditText>().single().setText(pin)
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        type("1111")
        assertFalse(opened)
        assertTrue(dialog.isShowing)
        assertTrue(texts(box).contains(a.getString(R.string.pin_wrong)))
        type("2468")
        assertTrue(opened)
        assertTrue(Parental.open)
        assertFalse(dialog.isShowing)
    }

    @Test fun introShowsThenLetsTheHomeScreenGoOn() {
        // The intro shows once a process; an earlier test may have had it.
        MainActivity::class.java.getDeclaredField("introShown").apply { isAccessible = true }.setBoolean(null, false)
        val a = Panel.home()
        val shell = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val box = shell.getChildAt(shell.childCount - 1) as FrameLayout
        Panel.until("the intro picture") { (box.getChildAt(0) as ImageView).drawable != null }
        assertEquals(View.GONE, a.findViewById<View>(R.id.ticker).visibility)
        box.performClick()
        Panel.until("the messages after the intro") { a.findViewById<View>(R.id.ticker).visibility == View.VISIBLE }
    }

    @Test fun panelMessagesTickerPopupAndReceipt() {
        val a = Panel.home()
        val ticker = a.findViewById<TextView>(R.id.ticker)
        Panel.until("the ticker") { ticker.visibility == View.VISIBLE }
        assertEquals("Welcome to the stand-in panel", ticker.text.toString())
        Panel.until("the popup") { ShadowDialog.getShownDialogs().any { it.isShowing && "The panel restarts at night." in texts(it.window!!.decorView) } }
        Panel.until("the receipts") { Panel.server.reports.containsAll(listOf("seen 7 ${a.deviceId}", "seen 8 ${a.deviceId}")) }
    }

    @Test fun adsUnityHasNoFillAndAPictureShows() {
        val a = Panel.home()
        Panel.until("Unity's answer") { ShadowLog.getLogsForTag("WuffyAds").any { "NO_FILL" in it.msg } }
        var played = false
        Ads.beforePlay(a) { played = true }
        val ad = ShadowDialog.getLatestDialog()
        assertTrue(ad.isShowing)
        assertTrue(a.getString(R.string.ad_label) in texts(ad.window!!.decorView))
        assertFalse(played)
        // The picture can't be had, so the ad closes and the play goes on.
        Panel.until("the play") { played }
    }

    @Test fun updateIsOfferedAndAWrongPackageRefused() {
        val a = Panel.home()
        Panel.until("the offer") { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        val offer = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertTrue(texts(offer.window!!.decorView).any { it.contains("9.9") })
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Panel.until("the check") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.update_failed) }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun trailerPlaysThroughThePlayer() {
        val a = details("Harbour Lights")
        val trailer = a.findViewById<View>(R.id.trailer)
        Panel.until("the trailer button") { trailer.visibility == View.VISIBLE }
        trailer.performClick()
        val t = Panel.open(TrailerActivity::class.java, started(a))
        assertEquals("$base/media/harbour-trailer.mp4", started(t).getStringExtra("url"))
        assertTrue(t.isFinishing)
    }
}
