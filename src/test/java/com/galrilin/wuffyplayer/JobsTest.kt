/*
 * Runs each user job through the app's real screens under Robolectric, against the panel server
 * that Panel.start brings up before every test and Panel.close ends after it. Helpers open home
 * tiles as a viewer would, take back the Intent each screen started, and gather the texts of a
 * view tree, so one screen's output becomes the next screen's input. Panel.until waits on
 * conditions that are met by work on other threads, such as addon answers, guide data or
 * downloads. Parental.lockNow is called after the panel starts, before every test body.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MimeTypes
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/** One test a job, each through the screens as the app joins them, against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * A getter, so it is read on each use and follows whichever server Panel.start brought up for
     * the current test.
     */
    private val base get() = Panel.server.base()

    @Before fun panel() {
        Panel.start()
        Parental.lockNow()
    }

    @After fun close() = Panel.close()

    /**
     * nextStartedActivity removes the Intent it returns, so a second call yields the one after.
     * The assertion makes a screen that started nothing fail here rather than later on a null.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity.also { assertNotNull(it) }

    private fun views(v: View) = Panel.views(v)

    /**
     * Covers every TextView subclass in the tree, buttons included, so a row's or a dialog's
     * visible strings can be matched without knowing its layout ids.
     */
    private fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Matches a menu entry whose subtree holds exactly that text; first() throws when no entry
     * does.
     */
    private fun menu(home: MainActivity, title: String): View =
        (0 until home.menuPanel.childCount).map(home.menuPanel::getChildAt).first { title in texts(it) }

    /** The details screen's source row of that title, once the addons have answered. */
    private fun source(a: DetailsActivity, title: String): View {
        // Rows fill in as addons answer, so this polls for a row with a text containing the title.
        // The next line looks the row up afresh, because the waited-on result is not kept.
        Panel.until("the source $title") { Panel.rows(a.findViewById(R.id.list)).any { texts(it).any { t -> title in t } } }
        return Panel.rows(a.findViewById(R.id.list)).first { texts(it).any { t -> title in t } }
    }

    /** A tile of the panel's feed, opened from the home screen as a viewer would; the screen it starts. */
    private fun open(title: String): Intent {
        val home = Panel.home()
        // Exact title match across all rows of the loaded feed; first() throws if the feed lacks
        // the title.
        home.open(home.rows.flatMap { it.tiles }.first { it.title == title })
        return started(home)
    }

    /**
     * The details screen is opened from the Intent a real home tap produced, so it sees the same
     * extras a viewer's tap would give it.
     */
    private fun details(title: String): DetailsActivity =
        Panel.open(DetailsActivity::class.java, open(title)).also { Ads.configure(it, null) }

    @Test fun appStartRefreshesTheFeedAwayFromHome() {
        // A lock key and an outdated version are set first, so a finished refresh shows as any
        // version other than "old".
        Lock.key = Lock.keyFor("4321")
        WuffyApp.feedVersion = "old"
        val a = Panel.open(ParentalActivity::class.java)
        // Advances main-looper time by 15 seconds, so delayed refresh work fires without real
        // waiting. The network answer still needs the Panel.until that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        Panel.until("a fresh feed") { WuffyApp.feedVersion != "old" }
        assertTrue(Details.addons.isNotEmpty())
        assertNotNull(a.getSharedPreferences("panel", 0).getString("home", null))
        // A feed that has turned locked sends the viewer back to the lock.
        Lock.key = ""
        WuffyApp.feedVersion = "old"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // peek leaves the Intent in place, so started(a) can take it and check where it leads.
        Panel.until("the lock") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started(a).component?.className)
    }

    @Test fun channelListsFromM3uAndJsonWithGuide() {
        // Both files open through the same list screen, with the file name as the title, so the
        // playlist and JSON readers feed one shared view.
        fun list(file: String) = Panel.open(ChannelListActivity::class.java, Intent().putExtra("url", "$base/$file").putExtra("title", file))
        fun row(a: ChannelListActivity, name: String): View {
            // Rows load in the background, so this waits for a row whose text equals the channel
            // name exactly, then finds it again.
            Panel.until("$name in $a") { Panel.rows(a.findViewById(R.id.channels)).any { texts(it).contains(name) } }
            return Panel.rows(a.findViewById(R.id.channels)).first { texts(it).contains(name) }
        }
        val m3u = list("playlist.m3u")
        val news = row(m3u, "World News")
        // The now and next lines come from the guide, which arrives after the channel rows, hence
        // a wait of its own. single() also requires exactly one text in each line.
        Panel.until("the guide") { texts(news.findViewById(R.id.now)).single().contains("Headlines") }
        assertTrue(texts(news.findViewById(R.id.next)).single().contains("Weather"))
        assertTrue(Panel.rows(m3u.findViewById(R.id.groups)).flatMap(::texts).containsAll(listOf("News", "Sport")))
        Ads.configure(m3u, null)
        news.performClick()
        // The tap starts the player with the channel's media address as given in the playlist.
        assertEquals("$base/media/world-news.ts", started(m3u).getStringExtra("url"))
        val json = list("channels.json")
        Panel.until("the guide") { texts(row(json, "Music Box").findViewById(R.id.now)).single().contains("Top Hits") }
    }

    @Test fun detailsListEpisodesAndSources() {
        val series = details("Coast Guard")
        // Waits until the status mentions 2, then checks its exact form: the season line, a middle
        // dot padded by two spaces on each side, and the plural text for two episodes.
        Panel.until("episodes") { series.findViewById<TextView>(R.id.status).text.contains("2") }
        assertEquals(series.getString(R.string.season_n, 1) + "  ·  " +
            series.resources.getQuantityString(R.plurals.n_episodes, 2, 2), series.findViewById<TextView>(R.id.status).text.toString())
        val lines = Panel.rows(series.findViewById(R.id.list)).flatMap(::texts)
        assertTrue(lines.any { "Storm" in it } && lines.any { "Fog" in it } && lines.none { "Ice" in it })
        // source() waits for and returns the row, so this line alone checks that an addon gave
        // this movie a source labelled 1080p.
        source(details("Night Train"), "1080p")
    }

    @Test fun listTileAsksForItsLockedGroupAndLiveTimes() {
        val home = Panel.home()
        // With a PIN set and parental control on, the list's locked group must ask for the PIN
        // before opening.
        Parental.setPin(home, "2468")
        Parental.setEnabled(home, true)
        home.open(home.rows.first { it.title == "Lists" }.tiles.single())
        val list = Panel.open(ChannelListActivity::class.java, started(home))
        fun late() = Panel.rows(list.findViewById(R.id.groups)).firstOrNull { "Late" in texts(it) }
        Panel.until("the Late group") { late() != null }
        assertTrue("🔒" in texts(late()!!))
        late()!!.performClick()
        // idle() runs the work the click posted, so the PIN dialog is already showing when it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val pin = ShadowDialog.getLatestDialog()
        assertTrue(pin.isShowing && list.getString(R.string.pin_enter) in texts(pin.window!!.decorView))
        // The addon's 20:00 (UTC) kick-off shows in the panel's zone, New York.
        val cup = details("Cup Final")
        // A winter kick-off at 20:00 UTC shows as 3:00 PM, because New York is five hours behind
        // UTC then. The meta and description lines fill in separately, so each gets its own wait.
        Panel.until("the meta") { "Jan 2, 3:00 PM" in cup.findViewById<TextView>(R.id.meta).text }
        Panel.until("the description") { cup.findViewById<TextView>(R.id.description).text.toString() == "Kick-off Jan 2, 3:00 PM" }
    }

    @Test fun playerPlaysMovieEpisodeAndLiveWithFailover() {
        val movie = details("Harbour Lights")
        movie.findViewById<View>(R.id.play).performClick()
        val asked = started(movie)
        // The details screen passes the media address itself as the watch key. PlayerActivity then
        // saves progress under that key every 10 s and on pause.
        assertEquals("$base/media/harbour.mp4", asked.getStringExtra("watch"))
        val p = Panel.open(PlayerActivity::class.java, asked)
        // The address has no '|' part, so StreamHeaders.split leaves the item's URI equal to the
        // plain address.
        assertEquals(Uri.parse("$base/media/harbour.mp4"), p.player!!.currentMediaItem!!.localConfiguration!!.uri)
        // The server keeps what the app reports; this waits until it has heard that the movie is
        // playing.
        Panel.until("the panel hears of it") { "playing Harbour Lights" in Panel.server.reports }
        val series = details("Coast Guard")
        Panel.until("episodes") { Panel.rows(series.findViewById(R.id.list)).size == 2 }
        Panel.rows(series.findViewById(R.id.list))[1].performClick()
        // The start extra is added by hand. PlayerActivity passes it to setMediaItem as the start
        // position, so currentPosition reads 45,000 ms before anything plays.
        val ep = Panel.open(PlayerActivity::class.java, started(series).putExtra("start", 45_000L))
        assertEquals(Uri.parse("$base/media/cg-1-2.mp4"), ep.player!!.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals(45_000L, ep.player!!.currentPosition)
        // A live channel whose sources all fail moves on to the next, then closes.
        val live = Panel.open(PlayerActivity::class.java, Intent().putExtra("url", "$base/media/news.ts")
            .putStringArrayListExtra("sources", arrayListOf("$base/media/news.ts", "$base/media/news-hd.ts")))
        // The url is already first in "sources", so index starts at 0 and nothing is added twice.
        // Each failing source triggers onPlayerError and next(), which moves index to 1. After the
        // last failure there is nothing left, so next() shows no_sources and finishes.
        Panel.until("the second source") { live.index == 1 }
        Panel.until("the end") { live.isFinishing }
        assertEquals(live.getString(R.string.no_sources), ShadowToast.getTextOfLatestToast())
    }

    @Test fun favouritesAddRemoveAndGroupRows() {
        val a = details("Harbour Lights")
        val button = a.findViewById<TextView>(R.id.favorite)
        // The first tap adds the title and turns the button to is_favorite; the second removes it
        // and turns it back to add_favorite.
        button.performClick()
        assertEquals(listOf("Harbour Lights"), Favorites.list(a).map { it.title })
        assertEquals(a.getString(R.string.is_favorite), button.text.toString())
        button.performClick()
        assertTrue(Favorites.list(a).isEmpty())
        assertEquals(a.getString(R.string.add_favorite), button.text.toString())
        // A long press on a home tile adds it; the favourites stand in a row a group, channels first.
        val home = Panel.home()
        // A long press on a home tile adds it to favourites and shows fav_added.
        Panel.tile(home, "Night Train").performLongClick()
        assertEquals(home.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast())
        Panel.tile(home, "News One").performLongClick()
        // Favourites form one row per group, named through favorite_row. The channel row comes
        // first even though the movie was added before it.
        val rows = listOf(home.getString(R.string.favorite_row, home.getString(R.string.search_channels)),
            home.getString(R.string.favorite_row, home.getString(R.string.movies)))
        assertEquals(rows.map { it to listOf(if (it == rows[0]) "News One" else "Night Train") },
            home.rows.take(2).map { r -> r.title to r.tiles.map { it.title } })
        // The shell's shown texts list the same two row titles in the same order.
        assertEquals(rows, texts(home.shell).filter { it in rows })
        // Toggling each remaining favourite off leaves the list empty for later tests. toList
        // iterates over a copy.
        Favorites.list(a).toList().forEach { Favorites.toggle(a, it) }
    }

    @Test fun continueWatchingResumesAndDropsWhenDone() {
        val a = details("Harbour Lights")
        a.findViewById<View>(R.id.play).performClick()
        val key = started(a).getStringExtra("watch")!!
        val url = "$base/media/harbour.mp4"
        // 83,000 ms of a 3,600,000 ms movie is 83 seconds, which the details screen shows below as
        // 1:23.
        Watching.progress(a, key, 83_000, 3_600_000, url)
        val home = Panel.home()
        assertEquals("Continue watching", home.rows[0].title)
        assertEquals("Harbour Lights", home.rows[0].tiles.single().title)
        val again = details("Harbour Lights")
        assertEquals(again.getString(R.string.resume_at, "1:23"), again.findViewById<TextView>(R.id.play).text.toString())
        again.findViewById<View>(R.id.play).performClick()
        // Resume passes the saved position as the start extra, which PlayerActivity hands to
        // setMediaItem.
        assertEquals(83_000L, started(again).getLongExtra("start", 0))
        // Past 92 % a movie counts as watched and leaves the row.
        Watching.progress(a, key, 3_400_000, 3_600_000, url)
        assertNull(Watching.get(a, home.rows[0].tiles.single()))
        // A long press on its tile takes a started title off the row.
        Watching.progress(a, key, 83_000, 3_600_000, url)
        val later = Panel.home()
        Panel.tile(later, "Harbour Lights").performLongClick()
        assertTrue(Watching.list(a).isEmpty())
        // Checked both in the row model and in the texts the shell shows.
        assertTrue(later.rows.none { it.title == "Continue watching" } && "Continue watching" !in texts(later.shell))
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
        // A one-letter query starts no search, so the token stays 0.
        assertEquals(0, a.token)
        search("night")
        // Both conditions are awaited, so the checks below see finished results rather than a
        // partial set.
        Panel.until("addon answers") { a.found.shows.isNotEmpty() && a.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(listOf("Night Train"), a.found.vod.map { it.title })
        assertEquals(listOf("Night Shift"), a.found.shows.map { it.title })
        search("news")
        Panel.until("channels") { a.findViewById<View>(R.id.progress).visibility == View.GONE }
        // The lowercase query matches capitalised names, so channel matching ignores case.
        assertTrue(a.found.channels.map { it.title }.containsAll(listOf("News One", "News One HD", "World News")))
        search("zzzz")
        Panel.until("nothing") { a.findViewById<View>(R.id.progress).visibility == View.GONE }
        // An unmatched query shows no_results with the query filled in.
        assertEquals(a.getString(R.string.no_results, "zzzz"), a.findViewById<TextView>(R.id.status).text.toString())
        // Opened with a person's name, the screen lists that person's titles of more than one
        // kind, here a movie and a series.
        val person = Panel.open(SearchActivity::class.java, Intent().putExtra(SearchActivity.EXTRA_PERSON, "Ada Stone"))
        Panel.until("the filmography") { person.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertTrue(Panel.rows(person.findViewById(R.id.results)).flatMap(::texts).let { t ->
            t.any { "Harbour Lights" in it } && t.any { "Coast Guard" in it } })
    }

    @Test fun multiViewPickerFillsTwoSlots() {
        Panel.home()
        val a = Panel.open(MultiViewActivity::class.java)
        val picker = a.findViewById<RecyclerView>(R.id.picker_list)
        // single() requires each picker row to hold exactly one text; matching is on its end.
        fun pick(label: String) = Panel.rows(picker).first { texts(it).single().endsWith(label) }.performClick()
        // Runs 600 ms of main-looper time, so the picker's delayed setup is done before the first
        // pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        pick("2 screens")
        // For each slot: tap it, pick the Live group, then the channel. Its label must show the
        // channel, and once both slots are filled the picker is hidden.
        for ((slot, title) in listOf(0 to "News One", 1 to "News One HD")) {
            a.findViewById<View>(if (slot == 0) R.id.slot_0 else R.id.slot_1).performClick()
            pick("Live")
            pick(title)
            val label = a.findViewById<TextView>(if (slot == 0) R.id.label_0 else R.id.label_1)
            assertEquals(title, label.text.toString())
            assertEquals(View.VISIBLE, label.visibility)
        }
        assertEquals(View.GONE, a.pickerOverlay.visibility)
        // Lookups still running when the user changes their mind start nothing once they end.
        val io = MultiViewActivity::class.java.getDeclaredField("io").apply { isAccessible = true }.get(a) as ThreadPoolExecutor
        // completedTaskCount equals taskCount only when nothing is queued or running. idle() then
        // runs whatever those tasks posted to the main looper.
        fun settle() { Panel.until("the lookups") { io.completedTaskCount == io.taskCount }; shadowOf(Looper.getMainLooper()).idle() }
        val slot = a.findViewById<View>(R.id.slot_0)
        val empty = a.findViewById<View>(R.id.empty_0)
        // An embed address starts a background lookup. The slot's long-press menu item at position
        // 2 then empties the slot before the lookup can end.
        a.playInSlot(0, "Trailer", "https://cdn.jwplayer.com/players/Ab12Cd-xyz.js")
        slot.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        settle()
        assertEquals(View.VISIBLE, empty.visibility)
        slot.performClick()
        pick("Movies")
        pick("Night Train")
        // Back while Night Train is still being looked up reopens the picker. After the lookups
        // settle, the slot must still be empty.
        a.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(View.VISIBLE, a.pickerOverlay.visibility)
        assertEquals(View.VISIBLE, empty.visibility)
        // Picking again and letting the lookup finish does fill the slot.
        pick("Movies")
        pick("Night Train")
        settle()
        assertEquals("Night Train", a.findViewById<TextView>(R.id.label_0).text.toString())
    }

    @Test fun webPageStreamIsCaught() {
        val a = Panel.open(WebActivity::class.java, Intent().putExtra(WebActivity.EXTRA_URL, "$base/guide.xml"))
        Ads.configure(a, null)
        val web = shadowOf(a.findViewById<android.webkit.WebView>(R.id.webview))
        val stream = "$base/media/caught.m3u8"
        // A hand-built subframe GET that carries a cookie header, as a page's player would send
        // it.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(stream)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Cookie" to "s=1")
        }
        // true means the web view does not load the stream itself. Instead the screen starts the
        // player with the stream as url, the request's cookie, and the page as referer;
        // PlayerActivity.withExtras turns the last two into the Cookie and Referer headers.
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
        // Runs the posted work so the PIN dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val box = dialog.findViewById<ViewGroup>(android.R.id.custom)
        // Types into the dialog's single EditText and presses the positive button.
        fun type(pin: String) {
            views(box).filterIsInstance<EditText>().single().setText(pin)
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A wrong PIN keeps the dialog open with pin_wrong shown and leaves the callback unrun.
        // The right one runs it, opens parental access and closes the dialog.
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
        // The intro is the shell's last child, a FrameLayout whose first child holds the picture.
        val box = shell.getChildAt(shell.childCount - 1) as FrameLayout
        Panel.until("the intro picture") { (box.getChildAt(0) as ImageView).drawable != null }
        // The ticker stays hidden while the intro shows and appears only after a tap dismisses it.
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
        // The app reports seen receipts for messages 7 and 8, each with its device id.
        Panel.until("the receipts") { Panel.server.reports.containsAll(listOf("seen 7 ${a.deviceId}", "seen 8 ${a.deviceId}")) }
    }

    @Test fun adsUnityHasNoFillAndAPictureShows() {
        val a = Panel.home()
        // Waits until the WuffyAds log holds a NO_FILL answer before asking for an ad.
        Panel.until("Unity's answer") { ShadowLog.getLogsForTag("WuffyAds").any { "NO_FILL" in it.msg } }
        var played = false
        // beforePlay shows a dialog labelled ad_label and holds the callback back, so played stays
        // false while the picture shows.
        Ads.beforePlay(a) { played = true }
        val ad = ShadowDialog.getLatestDialog()
        assertTrue(ad.isShowing)
        assertTrue(a.getString(R.string.ad_label) in texts(ad.window!!.decorView))
        assertFalse(played)
        // The picture shows, through the stand-in's image proxy, for its seconds; then the play goes on.
        val picture = views(ad.window!!.decorView).filterIsInstance<ImageView>().single()
        Panel.until("the ad picture") { picture.drawable != null }
        assertFalse(played)
        // The callback runs only once the picture's time is up.
        Panel.until("the play") { played }
    }

    @Test fun updateIsOfferedAndAWrongPackageRefused() {
        val a = Panel.home()
        Panel.until("the offer") { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        val offer = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        // The offer dialog names version 9.9 as given by the panel.
        assertTrue(texts(offer.window!!.decorView).any { it.contains("9.9") })
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the download, update_failed is shown. The saved update.apk is byte-for-byte the
        // panel's wuffy.apk, yet no installer screen starts.
        Panel.until("the check") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.update_failed) }
        assertArrayEquals(File("stubs/panel/wuffy.apk").readBytes(), File(a.externalCacheDir ?: a.cacheDir, "update.apk").readBytes())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun lookScreenColoursTheHomeAndMovesFocusIntoGroups() {
        val home = Panel.home()
        // The shell background is a ColorDrawable, so its colour int can be compared directly.
        fun bg() = (home.shell.background as ColorDrawable).color
        val feed = bg()
        menu(home, home.getString(R.string.look)).performClick()
        val look = Panel.open(LookActivity::class.java, started(home))
        fun tagged(tag: String) = look.window.decorView.findViewWithTag<View>(tag)
        // D-pad DOWN on a header goes into its own group.
        tagged("section:background").requestFocus()
        // DOWN on the background header moves focus to the first background swatch.
        look.window.decorView.findFocus().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("background:#0B0B10", look.window.decorView.findFocus()?.tag)
        tagged("accent:#FF4081").performClick()
        // Picking a swatch keeps focus on it and marks it with a check.
        tagged("background:#1A1033").performClick()
        assertEquals("background:#1A1033", look.window.decorView.findFocus()?.tag)
        assertEquals("✓", (tagged("background:#1A1033") as TextView).text.toString())
        Panel.back(home)
        // Back on home, the shell shows the chosen background.
        assertEquals(Color.parseColor("#1A1033"), bg())
        menu(home, "Search").performClick()
        // The search screen receives the chosen accent as EXTRA_ACCENT.
        assertEquals(Color.parseColor("#FF4081"), started(home).getIntExtra(SearchActivity.EXTRA_ACCENT, 0))
        tagged("reset:button").performClick()
        Panel.back(home)
        // Reset brings back the feed's own background colour.
        assertEquals(feed, bg())
    }

    @Test fun playerSubtitlesFromTheAddonInTheUsersStyle() {
        // Set before any player opens, because PlayerActivity reads UserLook.subColor once, in
        // onCreate.
        UserLook.setSubColor(RuntimeEnvironment.getApplication(), Color.YELLOW)
        fun play(title: String, source: String): PlayerActivity {
            val d = details(title)
            source(d, source).performClick()
            // For an addon title PlayerActivity builds its player only after subtitles load on its
            // io thread, so this waits for player to be set.
            return Panel.open(PlayerActivity::class.java, started(d)).also { p -> Panel.until("the player") { p.player != null } }
        }
        val night = play("Night Train", "1080p")
        val sub = night.player!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        // The path ends in .vtt, so the type is TEXT_VTT; only a path ending in .srt would give
        // SubRip.
        assertEquals(listOf(Uri.parse("$base/night-train.vtt"), "eng", MimeTypes.TEXT_VTT), listOf(sub.uri, sub.language, sub.mimeType))
        val view = views(night.window.decorView).filterIsInstance<SubtitleView>().single()
        // The style is private to SubtitleView, so it is read by reflection.
        val style = SubtitleView::class.java.getDeclaredField("style").apply { isAccessible = true }.get(view) as CaptionStyleCompat
        assertEquals(Color.YELLOW, style.foregroundColor)
        // A title whose addon has no subtitles plays with none.
        val cup = play("Cup Final", "Live")
        assertEquals(Uri.parse("$base/media/cup-final.ts"), cup.player!!.currentMediaItem!!.localConfiguration!!.uri)
        // An addon with no subtitles leaves the item's subtitle list empty.
        assertTrue(cup.player!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.isEmpty())
    }

    @Test fun trailerPlaysThroughThePlayer() {
        val a = details("Harbour Lights")
        val trailer = a.findViewById<View>(R.id.trailer)
        Panel.until("the trailer button") { trailer.visibility == View.VISIBLE }
        trailer.performClick()
        val t = Panel.open(TrailerActivity::class.java, started(a))
        // A stream trailer is handed to PlayerActivity as its url, and TrailerActivity finishes at
        // once.
        assertEquals("$base/media/harbour-trailer.mp4", started(t).getStringExtra("url"))
        assertTrue(t.isFinishing)
        // An embed trailer still resolving when the viewer goes back starts no player.
        val embed = Intent(RuntimeEnvironment.getApplication(), TrailerActivity::class.java)
            .putStringArrayListExtra("ids", arrayListOf("https://cdn.jwplayer.com/players/Ab12Cd-xyz.js"))
        // Built directly, so it can be finished while the embed lookup still runs on its own
        // thread.
        val left = Robolectric.buildActivity(TrailerActivity::class.java, embed).create().get()
        left.finish()
        shadowOf(Looper.getMainLooper()).idle()
        val end = System.currentTimeMillis() + 3_000
        // Waits up to 3 s of real time for that thread to post its result; the main looper stops
        // being idle once it does.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        // Running the posted result starts nothing, because the activity is already finishing.
        assertNull(shadowOf(left).nextStartedActivity)
    }
}
