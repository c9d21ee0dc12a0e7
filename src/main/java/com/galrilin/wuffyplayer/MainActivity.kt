/*
 * The launcher and home screen. It shows the cached feed at once, then asks the panel for a fresh
 * one: a locked feed brings up the LockOverlay (UnlockAttempt checks the typed code, and
 * UnlockCallback keeps and shows the feed it let through), any other feed is kept and drawn. The
 * screen is a side menu from the feed's SideEntry list plus the app's own screens, and rows of
 * tiles: Continue watching, the favourites' groups, then every home category, over the feed's
 * background picture. Opening a tile goes to the details, channel list, player, web, search, multi
 * view or parental screen by its kind; a long press takes a title off Continue watching or toggles
 * a favourite.
 */
package com.galrilin.wuffyplayer

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import coil.dispose
import coil.load
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Two threads are involved: the single io thread fetches the feed, and the results are posted back
 * to the main thread before any view is touched.
 */
class MainActivity : AppCompatActivity() {

    /** One titled row of tiles on the home screen. */
    class HomeRow(val title: String, val tiles: List<Tile>)

    /**
     * The id is made once, stored in the "device" preferences and reused on later starts; it
     * changes only if that data is cleared.
     */
    val deviceId: String by lazy {
        val p = getSharedPreferences("device", MODE_PRIVATE)
        p.getString("id", null) ?: UUID.randomUUID().toString().also { p.edit().putString("id", it).apply() }
    }

    /** A feed that UnlockAttempt let through, waiting for UnlockCallback. */
    var unlockedFeed: Triple<Home, String, String?>? = null
    /**
     * This is non-null while the lock is on screen, which is how showLock avoids stacking a second
     * overlay.
     */
    var lock: LockOverlay? = null
    lateinit var shell: FrameLayout
    lateinit var menuPanel: LinearLayout
    lateinit var message: TextView
    private lateinit var rowsBox: LinearLayout
    private lateinit var banner: FrameLayout
    private lateinit var backdrop: ImageView
    private lateinit var dim: View

    internal var home: Home? = null
        private set
    internal var rows: List<HomeRow> = emptyList()
        private set
    private var intro: IntroOverlay? = null
    /**
     * drawn holds the favourites, watching and parental versions from the last drawRows, so redraw
     * can tell whether the rows are stale.
     */
    private var drawn = ""
    /** The feed's look with the user's laid over it, and the UserLook.version it was made at. */
    private var app: AppInfo? = null
    /**
     * It starts at -1 so that redraw never treats a home as current before applyHome has recorded
     * the real version.
     */
    private var look = -1
    /**
     * A single thread means overlapping refreshes run one after another, never at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val accent get() = app?.accent ?: 0xFF00E5FF.toInt()
    private val bgColor get() = app?.bgColor ?: 0xFF0B0B10.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device id is set before any feed or status call that needs it.
        DeviceStatus.device = deviceId
        Lock.newOpening(this)
        Parental.newOpening()
        Messages.newOpening()
        Updater.reset(this)
        // FrameLayout draws later children on top, so the picture lies under the dim layer, which
        // lies under the menu and rows; the message, banner and ticker go above them.
        shell = FrameLayout(this).apply { setBackgroundColor(0xFF0B0B10.toInt()) }
        backdrop = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
        dim = View(this).apply { setBackgroundColor(Color.BLACK); visibility = View.GONE }
        shell.addView(backdrop, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        shell.addView(dim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        menuPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(16), dp(8), dp(16)) }
        rowsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(16), dp(12), dp(48)) }
        val columns = LinearLayout(this).apply {
            // The menu has a fixed 220 dp width and the rows take the rest through weight 1.
            addView(ScrollView(context).apply { addView(menuPanel) }, LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.MATCH_PARENT))
            addView(ScrollView(context).apply { addView(rowsBox) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        shell.addView(columns, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        message = TextView(this).apply { setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER; visibility = View.GONE }
        shell.addView(message, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        banner = FrameLayout(this).apply { visibility = View.GONE }
        shell.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        shell.addView(TextView(this).apply {
            id = R.id.ticker; visibility = View.GONE; setTextColor(Color.WHITE); textSize = 17f
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(shell)

        // The kept feed shows at once; a fresh one replaces it below.
        getSharedPreferences("panel", MODE_PRIVATE).getString("home", null)
            ?.let { raw -> runCatching { HomeApi.parse(raw) }.getOrNull() }
            ?.takeIf { !it.locked }?.let { applyHome(it, true) }
        refresh()
    }

    /** Fetches the feed; a locked one shows the lock over the screen. */
    internal fun refresh() {
        // The searching message shows only when nothing has been drawn yet, which includes a start
        // with no cached feed.
        if (home == null) { message.text = getString(R.string.searching); message.visibility = View.VISIBLE }
        io.execute {
            // Any fetch or parse failure becomes null here instead of throwing on the io thread.
            val raw = runCatching { HomeApi.fetchRaw() }.getOrNull()
            val fresh = raw?.let { runCatching { HomeApi.parse(it) }.getOrNull() }
            // The version is fetched only for an unlocked feed; if that fetch fails, the version
            // becomes null.
            val version = if (fresh != null && !fresh.locked) runCatching { HomeApi.fetchVersion(deviceId) }.getOrNull() else null
            main.post {
                // The activity may have closed while the fetch ran, so the result is dropped
                // rather than touching dead views.
                if (isFinishing || isDestroyed) return@post
                when {
                    // When offline with a cached home on screen, the cached home stays as it is
                    // and no message is shown.
                    fresh == null -> if (home == null) message.text = getString(R.string.lock_offline)
                    fresh.locked -> showLock(fresh.app)
                    else -> {
                        // The raw text is stored before drawing, so the next start shows this feed
                        // from the cache.
                        keepFeed(fresh, raw)
                        setFeedVersion(version)
                        message.visibility = View.GONE
                        applyHome(fresh, false)
                    }
                }
            }
        }
    }

    private fun showLock(app: AppInfo) {
        message.visibility = View.GONE
        if (lock != null) return
        // Blocking focus on the shell and the menu keeps the D-pad from reaching the home screen
        // under the lock.
        shell.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        menuPanel.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        lock = LockOverlay(this, shell, app, UnlockAttempt(this), UnlockCallback(this)).also { it.show() }
    }

    /** Keeps an unlocked feed for the next start and for the other screens. */
    fun keepFeed(home: Home, raw: String) {
        // A locked feed is never stored, so the cache only ever holds a feed that can be shown at
        // once.
        if (!home.locked) getSharedPreferences("panel", MODE_PRIVATE).edit().putString("home", raw).apply()
    }

    fun setFeedVersion(v: String?) { WuffyApp.feedVersion = v }

    /** Draws the feed; a cached one skips the intro, messages, ads and update check. */
    fun applyHome(home: Home, cached: Boolean) {
        this.home = home
        // Recording the look version here lets redraw notice a later look change and re-apply the
        // whole feed.
        look = UserLook.version
        val app = UserLook.apply(this, home.app).also { this.app = it }
        shell.setBackgroundColor(app.bgColor)
        menuPanel.setBackgroundColor(app.menuColor)
        // The feed's picture lies behind the home under a black layer of backgroundDim %, as on the lock.
        backdrop.isVisible = app.background.isNotBlank()
        dim.isVisible = backdrop.isVisible
        // backgroundDim is a percentage: 60 gives a black layer at alpha 0.6.
        dim.alpha = app.backgroundDim / 100f
        // Without a picture, any pending load is cancelled and the old image is cleared, so a
        // previous feed's picture does not linger.
        if (backdrop.isVisible) backdrop.load(app.background) else { backdrop.dispose(); backdrop.setImageDrawable(null) }
        Lock.setMode(this, app.lock, app.lockRemember)
        Parental.configure(home)
        Details.setAddons(home.addons)
        val tiles = home.categories.flatMap(CategoryTiles) + home.menu.mapNotNull(SideEntryTile)
        Search.local = tiles.filter(PlayableTileFilter)
        // toMap keeps the last pair for a repeated url, so a playlist tile's hide set overrides a
        // list category's hide set for the same url.
        Search.lists = (home.categories.filter { it.kind == "list" && it.url.isNotBlank() }.map { it.url to it.hide } +
            tiles.filter(PlaylistTileFilter).map { it.url to it.hide }).toMap()
        drawMenu(home)
        drawRows()
        // Redraws from the cache and from redraw stop here, so messages, ads, the update offer and
        // the intro run only for a freshly fetched feed.
        if (cached) return
        val go = {
            Messages.show(this, home.messages, app.accent)
            Ads.configure(this, home.ads)
            Ads.banner(this, banner)
            Updater.offer(this, home.update)
        }
        val i = home.intro
        // The intro runs only if it has a url and has not played in this process; when it finishes
        // it clears intro before the messages, ads and update run.
        if (i != null && i.url.isNotBlank() && !introShown) {
            introShown = true
            intro = IntroOverlay(this, shell, i) { intro = null; go() }.also { it.start() }
        } else go()
    }

    private fun drawMenu(home: Home) {
        menuPanel.removeAllViews()
        // A feed with no menu of its own gets one entry per home category.
        val entries = home.menu.ifEmpty {
            home.categories.filter { it.home }.map { SideEntry(it.title, it.icon, it.id, iconImage = it.iconImage) }
        }
        // An entry's tile takes precedence over its category; an entry matching neither does
        // nothing when clicked.
        for (e in entries) menuItem(e.icon, e.title, e.iconImage) {
            val t = e.tile
            val cat = home.categories.firstOrNull { it.id == e.categoryId }
            when {
                t != null -> open(t)
                cat != null -> openCategory(cat)
            }
        }
        menuItem("🔍", "Search") { startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_ACCENT, accent)) }
        menuItem("▦", "Multi view") { startActivity(Intent(this, MultiViewActivity::class.java).putExtra(MultiViewActivity.EXTRA_ACCENT, accent)) }
        menuItem("🔒", getString(R.string.parental)) {
            Parental.askForSettings(this, accent) {
                startActivity(Intent(this, ParentalActivity::class.java).putExtra(ParentalActivity.EXTRA_ACCENT, accent)
                    .putExtra(ParentalActivity.EXTRA_BACKGROUND, bgColor))
            }
        }
        menuItem("🎨", getString(R.string.look)) {
            startActivity(Intent(this, LookActivity::class.java).putExtra(LookActivity.EXTRA_ACCENT, accent)
                .putExtra(LookActivity.EXTRA_BACKGROUND, bgColor))
        }
    }

    private fun menuItem(icon: String, title: String, image: String = "", click: () -> Unit) {
        val v = LayoutInflater.from(this).inflate(R.layout.item_menu, menuPanel, false)
        v.findViewById<TextView>(R.id.icon).text = icon
        IconPicture.show(v.findViewById(R.id.icon_image), image, v.findViewById(R.id.icon))
        v.findViewById<TextView>(R.id.title).text = title
        v.isFocusable = true; v.isClickable = true
        v.setOnClickListener { click() }
        menuPanel.addView(v)
    }

    /** Rows in order: Continue watching, the favourites' groups, then the home categories. */
    private fun drawRows() {
        val home = home ?: return
        val list = ArrayList<HomeRow>()
        // Continue watching appears only when there is something to resume, and it always comes
        // first.
        Watching.list(this).map { it.tile }.takeIf { it.isNotEmpty() }?.let { list += HomeRow(CONTINUE, it) }
        val words = mapOf(Favorites.CHANNELS to R.string.search_channels, Favorites.MOVIES to R.string.movies,
            Favorites.SHOWS to R.string.tv_shows)
        for ((group, tiles) in Favorites.groups(Favorites.list(this)))
            list += HomeRow(getString(R.string.favorite_row, getString(words.getValue(group))), tiles)
        for (c in home.categories.filter { it.home && !Parental.catLocked(this, it.id) }) {
            // A list category with no items gets one playlist tile, so it still shows as a row
            // that opens the channel list.
            val tiles = c.items.ifEmpty {
                if (c.kind == "list" && c.url.isNotBlank()) listOf(Tile(kind = "playlist", title = c.title, url = c.url, hide = c.hide)) else emptyList()
            }
            if (tiles.isNotEmpty()) list += HomeRow(c.title, tiles)
        }
        rows = list
        // The signature is recorded as soon as the rows are rebuilt, so redraw skips the next call
        // unless one of the three versions moves.
        drawn = "${Favorites.version}/${Watching.version}/${Parental.version}"
        rowsBox.removeAllViews()
        for (r in rows) {
            rowsBox.addView(TextView(this).apply { text = r.title; textSize = 18f; setTextColor(Color.WHITE) })
            val line = LinearLayout(this)
            // Tiles in the Continue watching row are marked by comparing the row's title, which
            // makes a long press remove them instead of toggling a favourite.
            r.tiles.forEach { line.addView(tileView(it, line, r.title == CONTINUE)) }
            rowsBox.addView(HorizontalScrollView(this).apply { addView(line) })
        }
    }

    private fun tileView(t: Tile, parent: ViewGroup, watching: Boolean): View {
        val v = LayoutInflater.from(this).inflate(R.layout.item_tile, parent, false)
        v.findViewById<TextView>(R.id.tile_name).text = t.title
        val initial = v.findViewById<TextView>(R.id.tile_initial)
        // The placeholder shows the first letter or digit in upper case, so "(a) b" shows "A"; a
        // title with neither shows "•".
        initial.text = t.title.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "•"
        v.findViewById<TextView>(R.id.tile_badge).apply {
            text = if (Parental.tileLocked(this@MainActivity, t)) "🔒" else ""
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
        if (t.image.isNotBlank()) v.findViewById<ImageView>(R.id.tile_image).load(t.image) { listener(TileImageListener(initial)) }
        v.findViewById<View>(R.id.tile_box).setOnClickListener { open(t) }
        // A long press returns false for a tile that is neither in Continue watching nor can be a
        // favourite, so the press is not consumed.
        v.findViewById<View>(R.id.tile_box).setOnLongClickListener {
            if (watching) Watching.remove(this, t)
            else if (Favorites.canAdd(t)) Toast.makeText(this,
                if (Favorites.toggle(this, t)) R.string.fav_added else R.string.fav_removed, Toast.LENGTH_SHORT).show()
            else return@setOnLongClickListener false
            // Removing or toggling bumps a version, so redraw rebuilds the rows.
            redraw()
            true
        }
        return v
    }

    private fun openCategory(c: Category) {
        val go = {
            if (c.kind == "list" && c.url.isNotBlank()) openList(c.url, c.title, c.hide, c.lockGroups)
            else startActivity(Intent(this, SearchActivity::class.java)
                .putExtra(SearchActivity.EXTRA_CATEGORY_NAME, c.title).putExtra(SearchActivity.EXTRA_ACCENT, accent))
        }
        // A category behind the parental lock opens only after the PIN has been accepted.
        if (Parental.catLocked(this, c.id)) Parental.ask(this, accent, go) else go()
    }

    private fun openList(url: String, title: String, hide: Set<String>, locked: Set<String>) = startActivity(
        Intent(this, ChannelListActivity::class.java)
            .putExtra(ChannelListActivity.EXTRA_URL, url).putExtra(ChannelListActivity.EXTRA_TITLE, title)
            .putExtra(ChannelListActivity.EXTRA_HIDE, hide.toTypedArray())
            .putExtra(ChannelListActivity.EXTRA_LOCKED, locked.toTypedArray())
            .putExtra(ChannelListActivity.EXTRA_ACCENT, accent))

    /** Opens a tile by its kind, behind the parental PIN when it is locked. */
    internal fun open(t: Tile) {
        if (Parental.tileLocked(this, t)) { Parental.ask(this, accent) { go(t) }; return }
        go(t)
    }

    private fun go(t: Tile) {
        when (t.kind) {
            "playlist" -> openList(t.url, t.title, t.hide,
                home?.categories.orEmpty().firstOrNull { it.kind == "list" && it.url == t.url }?.lockGroups.orEmpty())
            "movie", "series" -> {
                Details.tile = t
                startActivity(Intent(this, DetailsActivity::class.java).putExtra(DetailsActivity.EXTRA_ACCENT, accent))
            }
            "web" -> startActivity(Intent(this, WebActivity::class.java).putExtra(WebActivity.EXTRA_URL, t.url))
            "search" -> startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_ACCENT, accent))
            "multiview" -> startActivity(Intent(this, MultiViewActivity::class.java).putExtra(MultiViewActivity.EXTRA_ACCENT, accent))
            "parental" -> startActivity(Intent(this, ParentalActivity::class.java).putExtra(ParentalActivity.EXTRA_ACCENT, accent)
                .putExtra(ParentalActivity.EXTRA_BACKGROUND, bgColor))
            else -> {
                // Any other kind with a blank url does nothing.
                if (t.url.isBlank()) return
                // The same-channel candidates come from every category's tiles plus the rows on
                // screen; the sequence is filtered to live tiles before SameChannel.links reads
                // it.
                val all = (home?.categories.orEmpty().flatMap(CategoryTiles) + rows.flatMap(HomeRowTiles)).asSequence()
                val links = SameChannel.links(t.title, t.url, all.filter(LiveTileFilter).map(TitleUrlPair))
                // Playback starts through Ads.beforePlay, which is given an OpenTileAction
                // carrying the tile, this activity and the alternative links.
                Ads.beforePlay(this, OpenTileAction(t, this, links))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from another screen re-checks what may have changed while this activity was
        // hidden.
        redraw()
    }

    /** Favourites, resume points, parental locks and the user's look may have changed, here or on another screen. */
    private fun redraw() {
        val home = home ?: return
        // A look change redraws the whole feed from memory with cached = true, so the intro, ads
        // and messages do not run again; otherwise only stale rows are rebuilt.
        if (look != UserLook.version) applyHome(home, true)
        else if (drawn != "${Favorites.version}/${Watching.version}/${Parental.version}") drawRows()
    }

    /**
     * While an intro plays, it sees keys first, and a key it handles goes no further.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        intro?.key(event) == true || super.dispatchKeyEvent(event)

    override fun onDestroy() {
        intro?.stop()
        Ads.dropBanner()
        // Removing the pending main-thread posts and stopping the io thread means no fetch result
        // arrives after destruction.
        main.removeCallbacksAndMessages(null)
        io.shutdownNow()
        super.onDestroy()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        /** The intro plays once per process. */
        private var introShown = false
        private const val CONTINUE = "Continue watching"
    }
}
