/*
 * Runs a debounced text search over local tiles, list channels and addons, or lists one person's
 * filmography, and shows the hits as a grid of header rows and tiles. Typing schedules run(false)
 * after a pause, and the keyboard's search or done action calls run(true). run filters the local
 * tiles at once, then starts background channel and addon searches on io. Each result is posted
 * back to main, dropped if token has moved on, merged into found, and shown by show(), which
 * rebuilds entries. The adapter and the span lookup both read entries, where a row with no tile is
 * a header, and onDestroy stops pending posts and background work.
 */
package com.galrilin.wuffyplayer

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale
import java.util.concurrent.Executors

/**
 * Searches the local lists, the list channels and the addons, and shows
 * the results as a tile grid grouped under headers.
 */
class SearchActivity : AppCompatActivity() {

    /**
     * Bound in onCreate; every other method assumes onCreate has already run.
     */
    private lateinit var query: EditText
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var results: RecyclerView
    /**
     * Runs the filmography lookup and both background searches; shutdownNow in onDestroy
     * interrupts whatever is still running.
     */
    private val io = Executors.newCachedThreadPool()
    /**
     * Posts the typing debounce and every background result back to the UI thread, so entries and
     * found are only changed on that thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Overridden by EXTRA_ACCENT; used for the query box, the tile focus ring, and passed on to
     * DetailsActivity.
     */
    private var accent = Color.parseColor("#00E5FF")
    /**
     * Each new search takes the next value and its posted results carry a copy, so results are
     * applied only while their copy still equals this.
     */
    internal var token = 0
    /**
     * Last query actually searched; the same text again is not searched twice.
     */
    private var asked = ""

    /**
     * Category search: only list results are searched, no addons.
     */
    private var catMode = false

    /**
     * vod stays as the local matches, channels grows with each batch, live starts as local TV
     * tiles and gets remote live tiles appended, and movies and shows are replaced by the remote
     * answer.
     */
    internal class Results(val vod: List<Tile>, var channels: List<Tile>, var live: List<Tile>) {
        var movies: List<Tile> = emptyList()
        var shows: List<Tile> = emptyList()
    }
    internal var found = Results(emptyList(), emptyList(), emptyList())

    /**
     * A null tile marks a header row that shows header; tile rows carry an empty header.
     */
    private class Entry(val header: String, val tile: Tile?)
    private val entries = ArrayList<Entry>()

    /**
     * Debounced search; false means the keyboard stays open and focus is not forced onto the
     * results.
     */
    private val typing = Runnable { run(false) }

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = entries.size
        // Type 0 is a header row, built in code; type 1 is a tile inflated from item_tile.
        override fun getItemViewType(p: Int) = if (entries[p].tile == null) 0 else 1
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
            val v = if (type == 0) {
                TextView(parent.context).apply {
                    textSize = 18f
                    setTextColor(Color.parseColor("#EEF4FF"))
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(dp(6), dp(16), dp(6), dp(6))
                    // Full width and wrap-content height, so a header takes its whole row.
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            } else {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_tile, parent, false)
            }
            return Holder(v)
        }
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val entry = entries[pos]
            val t = entry.tile
            if (t == null) {
                (h.itemView as TextView).text = entry.header
                return
            }
            val v = h.itemView
            val box = v.findViewById<View>(R.id.tile_box)
            // Reset per bind, or a recycled view keeps the previous tile's size.
            val isWide = wide(t)
            box.let { bx ->
                val lp = bx.layoutParams
                // Wide tiles are 228 by 128 dp and posters 104 by 156 dp; the name below uses the
                // same width.
                lp.width = dp(if (isWide) 228 else 104)
                lp.height = dp(if (isWide) 128 else 156)
                bx.layoutParams = lp
                bx.background = tileBox(false)
                bx.clipToOutline = true
            }
            v.findViewById<TextView>(R.id.tile_name).let { nm ->
                val lp = nm.layoutParams
                lp.width = dp(if (isWide) 228 else 104)
                nm.layoutParams = lp
            }

            // Live tiles show title and description, others show title and the first four
            // characters of year, so "2019-2021" gives "2019"; blank parts are dropped so no stray
            // separator is left.
            val meta = if (t.kind == "live")
                listOf(t.title, t.description).filter { it.isNotBlank() }.joinToString(" · ")
            else
                listOf(t.title, t.year.take(4)).filter { it.isNotBlank() }.joinToString(" · ")
            v.findViewById<TextView>(R.id.tile_name).text = meta
            val initial = v.findViewById<TextView>(R.id.tile_initial)
            // The first letter or digit, uppercased, stands in until an image loads, so "  the x"
            // gives "T"; a title with neither gives "•".
            initial.text = t.title.firstOrNull { it.isLetterOrDigit() }
                ?.toString()?.uppercase() ?: "•"
            initial.visibility = View.VISIBLE
            val badge = v.findViewById<TextView>(R.id.tile_badge)
            val fav = if (Favorites.has(this@SearchActivity, t)) "★" else ""
            // A star when the tile is a favorite plus the series label, trimmed so a single part
            // has no extra space; with neither the badge is hidden.
            badge.text = listOf(fav, if (t.kind == "series") getString(R.string.series) else "")
                .joinToString(" ").trim()
            badge.visibility = if (badge.text.isEmpty()) View.GONE else View.VISIBLE
            val img = v.findViewById<ImageView>(R.id.tile_image)
            // Cancels any request still bound to this recycled view, so an older tile's image
            // cannot land here, then clears it.
            coil.util.CoilUtils.dispose(img)
            img.setImageDrawable(null)
            // Live logos fit inside 14 dp of padding; posters fill the box and are cropped.
            img.scaleType = if (t.kind == "live") ImageView.ScaleType.FIT_CENTER
                            else ImageView.ScaleType.CENTER_CROP
            val pad = if (t.kind == "live") dp(14) else 0
            img.setPadding(pad, pad, pad, pad)
            if (t.image.isNotBlank()) {
                coil.Coil.imageLoader(img.context).enqueue(
                    coil.request.ImageRequest.Builder(img.context)
                        .data(t.image).target(img).crossfade(true)
                        .listener(object : coil.request.ImageRequest.Listener {
                            override fun onSuccess(r: coil.request.ImageRequest,
                                                   res: coil.request.SuccessResult) {
                                // Only a successful load hides the initial; on failure it stays
                                // visible.
                                initial.visibility = View.INVISIBLE
                            }
                        }).build())
            }
            // Focus swaps the box for the outlined version and scales the tile to 1.07 over 120
            // ms.
            v.setOnFocusChangeListener { view, focus ->
                box.background = tileBox(focus)
                view.animate().scaleX(if (focus) 1.07f else 1f)
                    .scaleY(if (focus) 1.07f else 1f).setDuration(120).start()
            }
            v.setOnClickListener { open(t) }
            v.setOnLongClickListener {
                // Returning false leaves the long press unconsumed for tiles that cannot be
                // favorites.
                if (!Favorites.canAdd(t)) return@setOnLongClickListener false
                val nowOn = Favorites.toggle(this@SearchActivity, t)
                Toast.makeText(this@SearchActivity,
                    if (nowOn) R.string.fav_added else R.string.fav_removed,
                    Toast.LENGTH_SHORT).show()
                // Rebinds just this tile so its star reflects the toggle.
                notifyItemChanged(h.bindingAdapterPosition)
                true
            }
        }
    }

    companion object {
        /** Name of a person whose movies and shows are listed instead of a search. */
        const val EXTRA_PERSON = "person"

        /** Category name; its presence switches the screen to category search. */
        const val EXTRA_CATEGORY_NAME = "cat_name"

        /** Accent color for the focus outlines. */
        const val EXTRA_ACCENT = "accent"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        accent = intent.getIntExtra(EXTRA_ACCENT, accent)
        catMode = intent.hasExtra(EXTRA_CATEGORY_NAME)

        query = findViewById(R.id.query)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        results = findViewById(R.id.results)

        // Focused, the box gets a translucent accent fill (alpha 34 of 255) and an accent border;
        // otherwise it is dark with no border. The empty state set matches every state, so it must
        // be added last.
        query.background = android.graphics.drawable.StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused),
                box(ColorUtils.setAlphaComponent(accent, 34), accent))
            addState(intArrayOf(), box(Color.parseColor("#141B28"), 0))
        }
        // At least two columns, one per 124dp of width after the margins;
        // wide tiles span up to two of them.
        val spans = kotlin.math.max(2,
            (resources.displayMetrics.widthPixels /
                resources.displayMetrics.density - 72).toInt() / 124)
        val glm = GridLayoutManager(this, spans)
        // Headers span the whole row, wide tiles two spans and posters one; an unknown position
        // gets the full row. For example, 1280 px at density 2 is 640 dp, and (640 - 72) / 124
        // gives 4 columns.
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(p: Int) =
                entries.getOrNull(p)?.tile?.let { if (wide(it)) minOf(2, spans) else 1 } ?: spans
        }
        results.layoutManager = glm
        results.adapter = adapter
        // show() replaces the whole data set on every batch, and with no animator those full
        // refreshes are not animated.
        results.itemAnimator = null
        // Focus goes to the tiles, not to the grid itself.
        results.isFocusable = false
        results.isFocusableInTouchMode = false

        // In category mode the hint names the category and the status shows a tip before any
        // search.
        if (catMode) {
            val c = intent.getStringExtra(EXTRA_CATEGORY_NAME).orEmpty()
            query.hint = getString(R.string.search_in, c)
            status.text = getString(R.string.search_cat_tip)
        }

        query.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                // Each edit cancels the pending search and schedules a new one, so run happens
                // only after 900 ms with no typing.
                main.removeCallbacks(typing)
                main.postDelayed(typing, 900)
            }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, b: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
        })
        // Search and done run the query at once; other editor actions are left unconsumed.
        query.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE) { run(true); true } else false
        }

        // A person name lists their work instead of running a search.
        val person = intent.getStringExtra(EXTRA_PERSON)?.takeIf { it.isNotBlank() }
        // Person mode returns here, skipping the list warm-up, the query focus and the keyboard.
        if (person != null) {
            person(person)
            return
        }

        // Warm the lists before the first query.
        HomeApi.warmLists(Search.lists)

        query.requestFocus()
        query.postDelayed({
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(query, 0)
        }, 300)
    }

    /**
     * Lists one person's movies and shows.
     */
    private fun person(name: String) {
        // The query box shows the name and is locked.
        query.setText(name)
        // setText fires the text watcher, which schedules a search on the name; removing it here
        // stops that.
        main.removeCallbacks(typing)
        query.isEnabled = false
        query.isFocusable = false

        progress.visibility = View.VISIBLE
        status.text = getString(R.string.person_looking, name)
        status.visibility = View.VISIBLE

        io.execute {
            // A failed lookup counts as no results, so the "nothing found" status appears.
            val (movies, shows) = runCatching { HomeApi.filmography(name) }
                .getOrElse { Pair(emptyList(), emptyList()) }
            main.post {
                // The activity may be gone by the time the lookup ends.
                if (isFinishing || isDestroyed) return@post
                progress.visibility = View.GONE
                if (movies.isNotEmpty()) add(getString(R.string.movies), movies)
                if (shows.isNotEmpty()) add(getString(R.string.tv_shows), shows)
                adapter.notifyDataSetChanged()
                // The message is set every time but stays visible only when no tiles were found.
                status.text = getString(R.string.person_nothing, name)
                status.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
                focusFirst()
            }
        }
    }

    override fun onDestroy() {
        // Pending posts and background work must not outlive the activity.
        main.removeCallbacksAndMessages(null)
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * done is true only for the keyboard's search or done action.
     */
    private fun run(done: Boolean) {
        main.removeCallbacks(typing)
        val q = query.text.toString().trim()
        if (done) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(query.windowToken, 0)
            // DONE on a question already shown moves the focus to the results.
            if (q == asked && entries.isNotEmpty()) { focusFirst(); return }
        }
        // Fewer than two characters are ignored, so "a" does nothing and "ab" searches; a repeat
        // of the last query also stops here.
        if (q.length < 2 || q == asked) return
        asked = q
        // Results that arrive for an older search are dropped by this token.
        val t = ++token
        // Matching compares accent-free lowercase forms, so "Café" matches a title "CAFE".
        val plainQuery = plain(q)
        val contains: (String) -> Boolean = { plain(it).contains(plainQuery) }

        // Local results first.
        val vods = Search.local.filter { contains(it.title) }.filter {
            (it.kind == "movie" || it.kind == "series") && it.stremioType != "tv"
        }.let {
            // Drop repeats of the same title and year.
            val seen = HashSet<String>()
            // The first tile per lowercase title plus year is kept, so "Dune" 2021 and "DUNE" 2021
            // count once.
            it.filter { tile -> seen.add(tile.title.lowercase() + tile.year) }
        }
        val channels = Search.local.filter { it.kind == "live" }.filter { contains(it.title) }
        val tv = Search.local.filter { it.stremioType == "tv" }.filter { contains(it.title) }
        // A fresh Results has empty movies and shows, so remote hits from the previous query
        // disappear at once.
        found = Results(vods, channels, tv)
        show()

        // "No results" is shown only after every background search has
        // finished. Category search skips the addon search.
        status.text = getString(R.string.searching)
        status.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        // An array so the local function can count down; category search waits for the channel
        // search only, otherwise also for the addon search.
        val waiting = intArrayOf(if (catMode) 1 else 2)
        // Each background source calls this once when it ends; stale results skip both the update
        // and the countdown, since the newer search keeps its own counter.
        fun arrived(update: (Results) -> Unit) {
            main.post {
                if (isFinishing || isDestroyed || t != token) return@post
                update(found)
                show()
                // Focus moves to the results only on DONE or when the
                // query box doesn't have the focus.
                val focus = done || !query.hasFocus()
                // Only when the last source arrives do the progress bar and status reach their
                // final state.
                if (--waiting[0] > 0) return@post
                progress.visibility = View.GONE
                // Empty status text when there are results.
                status.text = if (entries.isEmpty()) getString(R.string.no_results, q) else ""
                status.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
                if (focus) focusFirst()
            }
        }
        // List channels arrive in batches; each batch is shown as it comes.
        // The search counts as one completion, below.
        io.execute { runCatching {
            // Passes the matcher, a check that stops the scan once a newer search starts, and a
            // callback whose batches are appended to found.channels.
            HomeApi.searchChannels(Search.lists, contains, { t == token }) { batch ->
                main.post {
                    if (isFinishing || isDestroyed || t != token) return@post
                    found.channels = found.channels + batch
                    show()
                }
            }
        }; arrived { } }
        if (!catMode) io.execute {
            // An addon failure gives null, which still counts as an arrival but changes nothing.
            val remote = runCatching { HomeApi.search(q, Details.addons) }.getOrNull()
            arrived { r ->
                if (remote != null) {
                    // Remote live tiles are appended to the local TV ones, while remote movies and
                    // shows replace the previous lists.
                    r.live = r.live + remote.live
                    r.movies = remote.movies
                    r.shows = remote.shows
                }
            }
        }
    }

    /** Renders whatever we have so far — called per source batch. */
    internal fun show() {
        // The list is rebuilt in full each time, in the order channels, live, your lists, movies,
        // shows.
        entries.clear()
        // Channels repeat by trimmed lowercase title and live tiles by stremioId, or by title when
        // the id is empty; the first of each is kept.
        val ch = found.channels.distinctBy { it.title.trim().lowercase() }
        if (ch.isNotEmpty()) add(getString(R.string.search_channels), ch)
        val lv = found.live.distinctBy { it.stremioId.ifEmpty { it.title } }
        if (lv.isNotEmpty()) add(getString(R.string.search_live), lv)
        if (found.vod.isNotEmpty()) add(getString(R.string.in_your_lists), found.vod)
        if (found.movies.isNotEmpty()) add(getString(R.string.movies), found.movies)
        if (found.shows.isNotEmpty()) add(getString(R.string.tv_shows), found.shows)
        adapter.notifyDataSetChanged()
    }

    /**
     * One header row, then one row per tile, which the span lookup relies on to give headers the
     * full width.
     */
    private fun add(header: String, tiles: List<Tile>) {
        entries.add(Entry(header, null))
        tiles.forEach { entries.add(Entry("", it)) }
    }

    private fun focusFirst() {
        // Skips header rows; with no tiles nothing is focused.
        val idx = entries.indexOfFirst { it.tile != null }
        if (idx < 0) return
        results.scrollToPosition(idx)
        // The holder exists only after the scroll has been laid out.
        results.post {
            results.findViewHolderForAdapterPosition(idx)?.itemView
                ?.requestFocus()
        }
    }

    /** Lowercase with accents stripped, for matching. */
    private fun plain(s: String) =
        java.text.Normalizer.normalize(s.lowercase(), java.text.Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")

    /**
     * Live tiles play directly, with the other found channels that SameChannel.links pairs with
     * this one passed as sources; other tiles are handed to the details screen through
     * Details.tile.
     */
    private fun open(t: Tile) {
        if (t.kind == "live") {
            val mates = SameChannel.links(t.title, t.url,
                found.channels.asSequence().map { it.title to it.url })
            Ads.beforePlay(this) {
                startActivity(Intent(this, PlayerActivity::class.java)
                    .putExtra("url", t.url)
                    // Other sources for the same channel.
                    .putStringArrayListExtra("sources", mates))
            }
        } else {
            // Set before startActivity, since the details screen reads the tile from here.
            Details.tile = t
            startActivity(Intent(this, DetailsActivity::class.java).putExtra(DetailsActivity.EXTRA_ACCENT, accent))
        }
    }

    /** Live channels and TV-type tiles use the wide layout; everything else is posters. */
    private fun wide(t: Tile) = t.kind == "live" || t.stremioType == "tv"

    /**
     * Truncates toward zero, so 10 dp at density 2.75 is 27 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * A stroke of 0 means no border at all.
     */
    private fun box(fill: Int, stroke: Int) =
        GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(fill)
            if (stroke != 0) setStroke(dp(2), stroke) }

    /** A focus ring, not a focus fill. */
    private fun tileBox(focused: Boolean) =
        GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(Color.parseColor("#141B28"))
            // Unfocused tiles have no border, only the dark fill.
            if (focused) setStroke(dp(3), accent)
        }

    /**
     * Holds only the root view; onBindViewHolder looks up the child views on every bind.
     */
    internal class Holder(v: View) : RecyclerView.ViewHolder(v)
}
