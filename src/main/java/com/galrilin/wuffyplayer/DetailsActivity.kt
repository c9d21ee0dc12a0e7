/*
 * Shows one title's details and starts playback from them. onCreate reads the title from
 * Details.tile and fills the info area through showInfo. It then loads a Stremio meta or the panel
 * episodes on the io pool, and each result is posted back to main. Series go through showSeasons,
 * pickSeason and showEpisodes, and each episode row calls loadSources; batches reach part, which
 * appends to the shared lines and shown lists, and play sends the addresses to PlayerActivity. The
 * token counter ties each background result to the list it was started for, and a pending resume
 * (autoFor, autoEp, autoStart) is finished by autoGo.
 */
package com.galrilin.wuffyplayer

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.util.concurrent.Executors

/**
 * The details page: plot and art, cast, and the episodes or sources of the
 * title.
 */
class DetailsActivity : AppCompatActivity() {

    /**
     * Two worker threads run every meta, episode, extras and source load; onDestroy calls
     * shutdownNow, which interrupts running loads and drops queued ones.
     */
    private val io = Executors.newFixedThreadPool(2)
    /**
     * All UI changes from the workers are posted here; onDestroy removes every callback, autoWait
     * included, so no post runs against a dead screen.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Used when the launching intent carries no EXTRA_ACCENT; button, chip, rowBg and the cast
     * columns all tint from it.
     */
    private var accent: Int = Color.parseColor("#00E5FF")
    /**
     * Replaced by the fuller tile from loadMeta or panelExtras, so click handlers read tile when
     * clicked rather than capturing the first value.
     */
    private lateinit var tile: Tile
    /**
     * Set only when recreated from saved state; only then may loadSources reuse Details.found.
     */
    private var restored = false

    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var description: TextView
    private lateinit var poster: ImageView
    private lateinit var backdrop: ImageView
    private lateinit var play: TextView
    private lateinit var restart: TextView
    private lateinit var trailer: TextView
    private lateinit var favorite: TextView
    private lateinit var castScroll: View
    private lateinit var castRow: LinearLayout
    private lateinit var seasonsScroll: View
    private lateinit var seasons: LinearLayout
    private lateinit var listTitle: TextView
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var list: RecyclerView

    /**
     * Episodes of every season; the list shows only those whose season equals season, which is 0
     * until pickSeason first runs.
     */
    private var episodes: List<Episode> = emptyList()
    private var season: Int = 0
    /** Episode whose sources are listed; back returns to the episodes. */
    private var sourcesFor: Episode? = null
    /**
     * Generation counter: loadSources takes ++token as its search id and showEpisodes bumps it, so
     * part, the finish post and autoGo drop results whose id is no longer current.
     */
    private var token = 0

    // Id of the late-sources channel handed to the player; 0 when there is none.
    private var late = 0
    /**
     * True from the start of loadSources until its finish post runs; play opens a LateSources
     * channel only while it is set.
     */
    private var searching = false

    /** The saved watch state of this title, if any. */
    private var entry: Watching.Entry? = null
    /**
     * Watching.version as of the last read of entry; onResume reloads and redraws only when the
     * version has moved.
     */
    private var watchSeen = -1

    /** Sources found by the latest search. */
    private var shown = ArrayList<Source>()

    /** A pending resume: the search it belongs to, its episode and position. */
    private var autoFor = 0
    private var autoEp: Episode? = null
    /**
     * 0 when the resume starts from the beginning; autoGo then never puts the saved address first.
     */
    private var autoStart = 0L

    /** Fires when a resume has waited long enough for its source to come back. */
    private val autoWait = Runnable { autoGo(autoFor) }

    // Either a list of sources or a list of episodes. The adapter doesn't care.
    private val lines = ArrayList<Line>()
    /**
     * Every bind reads lines, so each change to lines must be followed by a matching notify call
     * for positions to stay in step.
     */
    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = lines.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_source, parent, false))
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val line = lines[pos]
            // A new drawable on every bind, built from the current accent.
            h.itemView.background = rowBg()
            h.itemView.findViewById<TextView>(R.id.line1).text = line.one
            h.itemView.findViewById<TextView>(R.id.line2).apply {
                text = line.two
                // A blank second line is removed so a single-line row keeps no empty space.
                visibility = if (line.two.isBlank()) View.GONE else View.VISIBLE
            }
            val thumb = h.itemView.findViewById<ImageView>(R.id.thumb)
            if (line.image.isBlank()) {
                thumb.visibility = View.GONE
            } else {
                thumb.visibility = View.VISIBLE
                thumb.load(line.image)
            }
            // The position is read when clicked, not when bound; if the row has since left lines,
            // getOrNull returns null and nothing runs.
            h.itemView.setOnClickListener { lines.getOrNull(h.bindingAdapterPosition)?.action?.invoke() }
        }
    }

    /**
     * Sets up the views, then chooses the load path: Stremio titles fetch meta, panel series fetch
     * episodes, and panel movies play tile.url directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no tile there is nothing to show; the screen finishes before any layout is set, and
        // return skips the rest of onCreate.
        tile = Details.tile ?: run { finish(); return }
        restored = savedInstanceState != null
        accent = intent.getIntExtra(EXTRA_ACCENT, accent)
        setContentView(R.layout.activity_details)

        title = findViewById(R.id.title)
        meta = findViewById(R.id.meta)
        description = findViewById(R.id.description)
        poster = findViewById(R.id.poster)
        backdrop = findViewById(R.id.backdrop)
        play = findViewById(R.id.play)
        trailer = findViewById(R.id.trailer)
        favorite = findViewById(R.id.favorite)
        castScroll = findViewById(R.id.cast_scroll)
        castRow = findViewById(R.id.cast)
        seasonsScroll = findViewById(R.id.seasons_scroll)
        seasons = findViewById(R.id.seasons)
        listTitle = findViewById(R.id.list_title)
        progress = findViewById(R.id.progress)
        status = findViewById(R.id.status)
        list = findViewById(R.id.list)
        restart = findViewById(R.id.restart)

        // The backdrop fades to the app's colour under the text.
        findViewById<View>(R.id.fade).background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xF00B0B10.toInt(), 0x660B0B10),
        )

        val t = tile
        // Read before any button is set up, since showResume, best and the row labels all depend
        // on entry.
        entry = Watching.get(this, t)
        watchSeen = Watching.version
        play.background = button()
        restart.background = button()
        trailer.background = button()
        favorite.background = button()

        // Reads tile when clicked, so trailers from a later meta or extras load are used.
        trailer.setOnClickListener {
            startActivity(
                Intent(this, TrailerActivity::class.java)
                    .putStringArrayListExtra("ids", ArrayList(tile.trailers))
                    .putExtra("title", tile.title),
            )
        }

        // Only titles that Favorites.canAdd accepts get a visible button; the label then follows
        // the value toggle returns.
        if (Favorites.canAdd(t)) {
            favorite.isVisible = true
            favorite.setText(if (Favorites.has(this, t)) R.string.is_favorite else R.string.add_favorite)
            favorite.setOnClickListener {
                val added = Favorites.toggle(this, tile)
                favorite.setText(if (added) R.string.is_favorite else R.string.add_favorite)
                Toast.makeText(this, if (added) R.string.fav_added else R.string.fav_removed, Toast.LENGTH_SHORT).show()
            }
        }

        if (Screen.isShort(this)) {
            // 100 by 150 dp keeps the poster at 2:3 on short screens.
            poster.layoutParams = poster.layoutParams.apply { width = dp(100); height = dp(150) }
            title.maxLines = 1
            title.textSize = 22f
            description.maxLines = 2
        }

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Back from a source list returns to that episode's season with the cursor on it; from
        // episodes or a movie it finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val ep = sourcesFor
                if (ep != null) showEpisodes(ep) else finish()
            }
        })

        showInfo(t)

        if (t.isStremio) {
            // A movie with a saved position and source gets its buttons right away.
            val pos = entry?.startOf(null) ?: 0L
            // Otherwise the buttons come from part once the first source arrives.
            if (t.kind != "series" && pos > 0 && !entry?.source.isNullOrEmpty()) movieButtons()
            loadStremio()
        } else {
            if (t.kind == "series") loadPanelEpisodes() else {
                play.isVisible = true
                // A panel movie has a single url; play resumes from entry's saved position, while
                // restart passes 0.
                play.setOnClickListener { play(tile.url, null, entry?.startOf(null) ?: 0L) }
                restart.setOnClickListener { play(tile.url, null, 0L) }
                showResume()
                play.requestFocus()
            }
        }

        // Panel titles get their extra details in the background.
        if (!t.isStremio && (t.kind == "movie" || t.kind == "series")) {
            // Failures are ignored; the screen keeps the tile it already has.
            io.execute {
                val more = runCatching { HomeApi.panelExtras(tile, Details.addons) }.getOrNull()
                    ?: return@execute
                main.post {
                    // The same object coming back means nothing new to show; a closing screen is
                    // left untouched.
                    if (isFinishing || isDestroyed || more === tile) return@post
                    tile = more
                    showInfo(more)
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops the workers and clears the queue of main posts before the activity goes; the
        // search is over, so the channel play opened is closed here.
        io.shutdownNow()
        main.removeCallbacksAndMessages(null)
        LateSources.done(late)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Only refresh when the watch history has changed.
        if (watchSeen == Watching.version) return
        watchSeen = Watching.version
        entry = Watching.get(this, tile)
        showResume()
        // A source list (sourcesFor set) is left as it is; only the episode rows are relabelled.
        if (sourcesFor == null && episodes.isNotEmpty() && lines.isNotEmpty()) {
            episodeLines()
            // Changed rather than inserted: episodeLines rebuilds the same season, so the row
            // count stays the same.
            adapter.notifyItemRangeChanged(0, lines.size)
        }
    }

    /** What pressing the button would play: the last episode watched, or the next one. */
    private fun resumeTarget(): Pair<Episode, Long>? {
        // Example: entry at S2E5 not done gives S2E5 at its position; done gives S2E6 at 0, or
        // null when S2E5 is last, which hides the buttons.
        val e = entry ?: return null
        if (!e.isSeries) return null
        val ep = episodes.find { it.season == e.season && it.episode == e.episode } ?: return null
        if (e.done) return next(ep)?.let { it to 0L }
        return ep to e.position
    }

    private fun next(ep: Episode): Episode? {
        // Sorted by season then episode, so the episode after the last of S1 is the first of S2;
        // if ep is absent, at is -1 and the first episode is returned.
        val all = episodes.sortedWith(compareBy(Episode::season, Episode::episode))
        val at = all.indexOfFirst { it.season == ep.season && it.episode == ep.episode }
        return all.getOrNull(at + 1)
    }

    /** Sets the play and restart buttons from the saved position. */
    private fun showResume() {
        // For a series, the buttons follow resumeTarget and call playEpisode.
        if (tile.kind == "series") {
            val target = resumeTarget()
            if (target == null) {
                play.isGone = true
                restart.isGone = true
                return
            }
            val (ep, pos) = target
            play.isVisible = true
            play.text = if (pos > 0) getString(
                R.string.resume_episode, ep.season, ep.episode, Watching.clock(pos),
            ) else getString(R.string.play_episode, ep.season, ep.episode)
            play.setOnClickListener { playEpisode(ep, pos) }
            // Restart only makes sense when there is a position to skip.
            restart.isVisible = pos > 0
            restart.setOnClickListener { playEpisode(ep, 0) }
            return
        }
        // A movie keeps play's visibility as its caller set it; restart shows only next to a
        // visible play.
        val pos = entry?.startOf(null) ?: 0L
        play.text = if (pos > 0) getString(R.string.resume_at, Watching.clock(pos)) else getString(R.string.play)
        restart.isVisible = pos > 0 && play.isVisible
    }

    private fun playEpisode(ep: Episode, pos: Long) {
        // A panel episode has its own url and plays directly.
        if (ep.stremioId.isEmpty()) {
            play(ep.url, ep, pos)
            return
        }
        // Switches the list to the episode's season first, then searches with pos as the resume
        // start, so part or autoGo can start playback without a click.
        if (ep.season != season) pickSeason(ep.season)
        loadSources(tile.stremioType, ep.stremioId, ep, pos)
    }

    /** Index of the source in [found] that best fits the saved watch, or -1 when none fits. */
    private fun best(found: List<Source>, ep: Episode?): Int {
        // Fit is computed twice for the winner: once to find the maximum, once to require a score
        // above 0. maxByOrNull keeps the first of equal scores; fits [0,2,1] give 1, and all zeros
        // give -1.
        val e = entry ?: return -1
        // A series watch can't be matched without knowing the episode.
        if (e.isSeries && ep == null) return -1
        return found.withIndex()
            .maxByOrNull { Watching.fit(e, it.value, address(it.value)) }
            ?.takeIf { Watching.fit(e, it.value, address(it.value)) > 0 }
            ?.index ?: -1
    }

    /** Shows the play buttons of a movie. */
    private fun movieButtons() {
        play.isVisible = true
        play.setOnClickListener { movie(entry?.startOf(null) ?: 0L) }
        restart.setOnClickListener { movie(0) }
        showResume()
        play.requestFocus()
    }

    /**
     * Plays the movie from the source that best fits the saved watch; when none
     * fits, the address it was last played from goes first.
     */
    private fun movie(pos: Long) {
        // With i at -1, playback starts from index 0 and the saved address is moved to the front.
        val i = best(shown, null)
        val was = if (i < 0) entry?.source?.ifEmpty { null } else null
        play(shown, i.coerceAtLeast(0), null, pos, was)
    }

    /**
     * The moment a resume has waited for. [autoFor] is cleared so it can't fire twice.
     * The best fitting source is played; when none fits, the address it was last
     * played from goes first.
     */
    private fun autoGo(my: Int) {
        // Only the live resume passes: my must equal both autoFor and the current token, so an old
        // timer or a second call does nothing.
        if (my == 0 || my != autoFor || my != token) return
        autoFor = 0
        main.removeCallbacks(autoWait)
        val ep = autoEp
        val e = entry
        // The saved address counts only when resuming a real position of the episode that entry
        // isFor.
        val was = if (e != null && autoStart > 0 && e.isFor(ep)) e.source?.ifEmpty { null } else null
        val i = best(shown, ep)
        // With nothing to play, the resume still ends, because autoFor was cleared above.
        if (shown.isEmpty() && was == null) return
        // The saved address leads only when no source fitted; otherwise the best one goes first.
        play(shown, i.coerceAtLeast(0), ep, autoStart, was.takeIf { i < 0 })
    }

    /**
     * Runs again after the meta or extras replace the tile, so it overwrites every field it sets.
     */
    private fun showInfo(t: Tile) {
        title.text = t.title
        val kind = getString(
            when {
                t.stremioType == "tv" -> R.string.live
                t.kind == "series" -> R.string.series
                else -> R.string.movie
            },
        )
        // Example: kind Series, year 2019, rating 8.1 and a blank genre give "Series · 2019 · ★
        // 8.1"; blank parts are dropped, not left as empty separators.
        meta.text = listOf(kind, t.year, t.rating.takeIf { it.isNotBlank() }?.let { "★ $it" } ?: "", t.genre)
            .filter { it.isNotBlank() }.joinToString("  ·  ")
        description.text = t.description
        // Live tiles get a 16:9 poster: 240 dp wide gives 135 high, and 160 gives 90 (integer
        // division).
        if (t.stremioType == "tv") poster.updateLayoutParams {
            val w = if (Screen.portrait(this@DetailsActivity) || Screen.isShort(this@DetailsActivity)) 160 else 240
            width = dp(w)
            height = dp(w * 9 / 16)
        }
        poster.isGone = t.image.isBlank()
        if (t.image.isNotBlank()) poster.load(t.image) { crossfade(true) }
        // The backdrop falls back to the poster image; when both are blank, nothing is loaded.
        t.backdrop.ifBlank { t.image }.takeIf { it.isNotBlank() }?.let { backdrop.load(it) { crossfade(true) } }
        trailer.isVisible = t.trailers.isNotEmpty()
        showCast(t.cast)
    }

    /**
     * Built from scratch on each call, since showInfo can run again with a fuller cast.
     */
    private fun showCast(cast: List<Person>) {
        castRow.removeAllViews()
        castScroll.isVisible = cast.isNotEmpty()
        if (cast.isEmpty()) return
        // In landscape the cast row leaves room for fewer lines of plot.
        if (!Screen.portrait(this)) {
            // Only applied when there is a cast, and only in landscape.
            description.maxLines = if (Screen.isShort(this)) 2 else 3
        }
        // Face size: 44 dp on short screens, 58 dp elsewhere.
        val size = dp(if (Screen.isShort(this)) 44 else 58)
        for (person in cast) {
            val column = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(4), dp(6), dp(4), dp(6))
                isFocusable = true
                background = StateListDrawable().apply {
                    // Focused columns get the accent at alpha 56 with an accent edge; unfocused
                    // ones stay clear, since a 0 stroke draws no border.
                    addState(intArrayOf(android.R.attr.state_focused), shape(ColorUtils.setAlphaComponent(accent, 56), accent, 12))
                    addState(intArrayOf(), shape(0, 0, 12))
                }
            }
            // A round photo, or the initial on a plate while there is none (or
            // while it loads).
            val face = FrameLayout(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF1A2232.toInt())
                }
                // Crops the photo to the oval background.
                clipToOutline = true
            }
            face.addView(
                TextView(this).apply {
                    // A blank name gives an empty plate.
                    text = person.name.firstOrNull()?.uppercase() ?: ""
                    gravity = Gravity.CENTER
                    textSize = 20f
                    setTextColor(0xFF7D9EFF.toInt())
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            // The photo is stacked over the initial, so the letter shows until the image draws.
            if (!person.photo.isBlank()) face.addView(
                ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    load(person.photo) { crossfade(true) }
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            column.addView(face, LinearLayout.LayoutParams(size, size))
            column.addView(
                castLine(person.name, "#EEF4FF", 12f),
                LinearLayout.LayoutParams(dp(84), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) },
            )
            if (!person.role.isBlank()) column.addView(
                castLine(person.role, "#8B97B3", 11f),
                LinearLayout.LayoutParams(dp(84), ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            // Clicking searches for everything with this person in it.
            column.isClickable = true
            // Opens SearchActivity with the same accent and the person's name.
            column.setOnClickListener {
                startActivity(
                    Intent(this, SearchActivity::class.java)
                        .putExtra(SearchActivity.EXTRA_ACCENT, accent)
                        .putExtra("person", person.name),
                )
            }
            castRow.addView(column, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(4) })
        }
    }

    /**
     * One ellipsised line, 84 dp wide as set by its callers, used for both name and role.
     */
    private fun castLine(text: String, color: String, size: Float) = TextView(this).apply {
        this.text = text
        textSize = size
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_HORIZONTAL
        setTextColor(Color.parseColor(color))
    }

    // ---- Panel: the episodes come in one list. ----

    private fun loadPanelEpisodes() {
        // The list header names what is loading while the spinner shows.
        busy(getString(R.string.episodes))
        io.execute {
            // A failed load counts as no episodes.
            val list = runCatching { HomeApi.loadPanelEpisodes(tile.itemId) }.getOrDefault(emptyList())
            main.post {
                if (isFinishing || isDestroyed) return@post
                progress.isGone = true
                episodes = list
                // showSeasons runs only with at least one episode.
                if (episodes.isEmpty()) status.setText(R.string.no_episodes) else showSeasons()
            }
        }
    }

    // ---- Stremio: meta first, then sources per episode as they're picked. ----

    private fun loadStremio() {
        busy(getString(if (tile.kind == "series") R.string.episodes else R.string.sources))
        io.execute {
            // On failure the tile is kept with no episodes: a series shows the no-episodes text,
            // and a movie still searches with the tile's own ids.
            val (full, eps) = runCatching { HomeApi.loadMeta(tile, Details.addons) }
                .getOrDefault(tile to emptyList())
            main.post {
                if (isFinishing || isDestroyed) return@post
                tile = full
                showInfo(full)
                if (full.kind == "series") {
                    progress.isGone = true
                    episodes = eps
                    if (eps.isEmpty()) status.setText(R.string.no_episodes) else showSeasons()
                } else {
                    // A movie searches at once; with no auto, autoFor stays 0 and part shows the
                    // movie buttons instead.
                    loadSources(full.stremioType, full.stremioId, null)
                }
            }
        }
    }

    /**
     * A non-null auto marks a resume that plays without a click from that start.
     */
    private fun loadSources(type: String, id: String, ep: Episode?, auto: Long? = null) {
        // The new id makes every older search's part and finish posts drop out.
        val my = ++token
        sourcesFor = ep
        autoFor = if (auto != null) my else 0
        autoStart = auto ?: 0
        autoEp = ep
        main.removeCallbacks(autoWait)
        // Hides the season chips while an episode's sources are listed; showEpisodes brings them
        // back.
        if (ep != null) seasonsScroll.isGone = true
        lines.clear()
        adapter.notifyDataSetChanged()
        busy(if (ep == null) getString(R.string.sources) else getString(R.string.sources_for, ep.season, ep.episode))
        status.setText(R.string.finding_sources)
        val found = ArrayList<Source>()
        // shown is the same object part appends to, so it grows as each batch lands.
        shown = found
        // Close the previous late-sources channel.
        LateSources.done(late)
        // From here until play opens a new one, part forwards nothing.
        late = 0
        searching = true
        // After a restore, a search of the same title from the last ten minutes
        // is shown instead of asking the addons again.
        val key = "$type/$id"
        val cached = Details.found?.takeIf {
            // Ten minutes is 600,000 ms: a search of the same key saved nine minutes ago is
            // reused, while one from eleven minutes ago is fetched again.
            restored && it.first == key && System.currentTimeMillis() - it.third < 10 * 60_000
        }?.second
        io.execute {
            if (cached != null) {
                // A cached hit reaches part as a single batch; an empty one adds no rows.
                if (cached.isNotEmpty()) part(my, found, cached, ep)
            } else {
                // Blocks this worker until the search ends, feeding each batch to part as it
                // comes.
                val all = HomeApi.loadSources(type, id, Details.addons) { part(my, found, it, ep) }
                if (all.isNotEmpty()) main.post {
                    // Read above and written here, both on main; only non-empty results are
                    // stored.
                    Details.found = Triple(key, all, System.currentTimeMillis())
                }
            }
            main.post {
                // A newer search or episode list has taken over, so this finish is dropped.
                if (isFinishing || isDestroyed || my != token) return@post
                searching = false
                // The search is over, so the channel play opened is passed to LateSources.done.
                LateSources.done(late)
                progress.isGone = true
                status.text = if (found.isEmpty()) getString(R.string.no_sources)
                    else getString(R.string.n_sources, found.size)
                // A resume still waiting plays now with whatever was found.
                autoGo(my)
            }
        }
    }

    /**
     * The sink a provider's loads feed. Called from the loading threads, so it
     * posts to the main one and does nothing once the screen is gone or has
     * moved to another list.
     */
    fun part(my: Int, found: ArrayList<Source>, list: List<Source>, ep: Episode?) {
        main.post {
            // Same guard as the finish post: a changed token means this batch belongs to a list no
            // longer shown.
            if (isFinishing || isDestroyed || my != token) return@post
            // Sources arriving while the player is open are handed on to it.
            if (late != 0) LateSources.add(late, list.map(::address))
            // True for the first batch of this search.
            val empty = found.isEmpty()
            // The saved watch marks rows only when entry isFor this episode.
            val saved = entry?.takeIf { it.isFor(ep) }
            for (s in list) {
                // Each row keeps its own index, so clicking it plays from that source with the
                // rest following in order.
                val insertAt = found.size
                found.add(s)
                Watching.label(address(s), s.addon, s.title)
                // A fit of 2 labels the row as the source last played.
                val last = saved != null && Watching.fit(saved, s, address(s)) == 2
                lines.add(Line(
                    one = s.title,
                    two = if (last) "${s.addon}  ·  ${getString(R.string.last_played)}" else s.addon,
                    image = "",
                    action = {
                        play(found, insertAt, ep, 0L)
                    },
                ))
            }
            // The new rows are the last list.size ones: 5 rows plus a batch of 3 gives start 5 and
            // count 3.
            adapter.notifyItemRangeInserted(lines.size - list.size, list.size)
            status.text = getString(R.string.n_sources_more, found.size)
            // Only the first batch sets buttons or focus; later ones only add rows.
            if (empty) {
                if (ep == null) {
                    // A movie keeps its buttons once they are shown.
                    if (!play.isVisible) movieButtons()
                } else if (autoFor != my) {
                    // An episode hands the focus to the list as soon as there is one.
                    focusList(0)
                }
            }
            // Still resuming this search.
            if (autoFor == my) {
                if (best(found, ep) >= 0) {
                    // A fitting source is here, so there is no need to wait further.
                    autoGo(my) // it has come up: start at once
                } else if (empty) {
                    // The first one back: the source the episode was played from may
                    // still be on its way, so this waits.
                    main.postDelayed(autoWait, AUTO_WAIT_MS)
                }
            }
        }
    }

    // ---- Episodes ----

    private fun showSeasons() {
        // Distinct and sorted, so episodes in seasons 2, 1, 2 give [1, 2].
        val all = episodes.map { it.season }.distinct().sorted()
        seasons.removeAllViews()
        // A single season shows no chips.
        if (all.size > 1) {
            seasonsScroll.isVisible = true
            for (n in all) seasons.addView(
                TextView(this).apply {
                    text = getString(R.string.season_n, n)
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    setPadding(dp(18), dp(8), dp(18), dp(8))
                    isFocusable = true
                    isClickable = true
                    // pickSeason compares this tag with the season to highlight the chip.
                    tag = n
                    setOnClickListener { pickSeason(n) }
                    // Focusing a season shows its episodes.
                    setOnFocusChangeListener { _, focused -> if (focused) pickSeason(n) }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) },
            )
        }
        // Open the season of the episode the button would play.
        val target = resumeTarget()?.first
        // Opens the resume target's season when it exists, else the lowest; callers run this only
        // with episodes, so all has an entry.
        pickSeason(if (target != null && target.season in all) target.season else all.first())
        // Runs after pickSeason, once the episodes are loaded, so resumeTarget can find the saved
        // episode.
        showResume()
        // Focus the play button when it is shown, else the first season, else the list.
        if (play.isVisible) play.requestFocus() else
            (if (all.size > 1) seasons.getChildAt(0) else null)?.requestFocus() ?: focusList(0)
    }

    private fun pickSeason(n: Int) {
        // The focus listener calls this on every focus; a repeat of the shown season is skipped,
        // but from a source list it still redraws.
        if (n == season && sourcesFor == null && lines.isNotEmpty()) return
        season = n
        for (i in 0 until seasons.childCount) {
            val v = seasons.getChildAt(i)
            // Highlights the chip whose tag matches n.
            v.background = chip(v.tag == n)
        }
        // Always opens without moving focus to a row.
        showEpisodes(null)
    }

    /** [focus] moves the cursor onto that episode. */
    private fun showEpisodes(focus: Episode?) {
        token++ // any sources arriving now belong to nothing on screen
        sourcesFor = null
        progress.isGone = true
        // Brings back the chips hidden by loadSources, when there is more than one season.
        if (seasons.childCount > 1) seasonsScroll.isVisible = true
        val eps = episodes.filter { it.season == season }
        listTitle.text = getString(R.string.episodes)
        status.text = getString(R.string.season_n, season) + "  ·  " +
            resources.getQuantityString(R.plurals.n_episodes, eps.size, eps.size)
        episodeLines()
        adapter.notifyDataSetChanged()
        // Back from a source list lands on the episode whose sources were shown; an index of -1
        // becomes 0.
        focus?.let { focusList(eps.indexOf(it).coerceAtLeast(0)) }
    }

    /**
     * Fills lines without notifying; each caller picks its own notify.
     */
    private fun episodeLines() {
        lines.clear()
        for (ep in episodes.filter { it.season == season }) {
            // A started episode shows where it resumes from.
            val pos = entry?.startOf(ep) ?: 0L
            val two = if (pos > 0) {
                listOf(getString(R.string.resume_from, Watching.clock(pos)), ep.description)
                    .filter { it.isNotBlank() }.joinToString("  ·  ")
            } else ep.description
            lines.add(
                Line(
                    one = "${ep.episode}. " + ep.title.ifBlank { getString(R.string.episode_n, ep.episode) },
                    two = two,
                    image = ep.image,
                    action = {
                        if (ep.stremioId.isNotEmpty()) loadSources(tile.stremioType, ep.stremioId, ep)
                        else play(ep.url, ep, 0)
                    },
                ),
            )
        }
    }

    private fun play(found: List<Source>, from: Int, ep: Episode?, start: Long, first: String? = null) {
        // The player gets the sources starting from the chosen one.
        val ordered = found.drop(from) + found.take(from)
        val urls = ArrayList(ordered.map(::address))
        if (first != null) {
            // first is moved to the front; if it is not among them, it is simply added there.
            urls.remove(first)
            urls.add(0, first)
        }
        // Nothing to play.
        if (urls.isEmpty()) return
        // Sources still being searched for are handed on to the player.
        late = if (searching) LateSources.start() else 0
        val playerIntent = Intent(this, PlayerActivity::class.java)
            .putExtra("url", urls[0])
            .putStringArrayListExtra("sources", urls)
            .putExtra("late", late)
        // So the player can reach the addons of the episode it is playing.
        if (tile.isStremio) {
            // The episode's own id when there is one, else the title's.
            playerIntent.putExtra("stremio_type", tile.stremioType)
                .putExtra("stremio_id", ep?.stremioId ?: tile.stremioId)
        }
        // Adds the watch id and start when Watching.begin gives one.
        watch(playerIntent, ep, start)
        // DeviceStatus.playing and startActivity run inside the block passed to Ads.beforePlay.
        Ads.beforePlay(this) {
            DeviceStatus.playing(tile.title, tile.image)
            startActivity(playerIntent)
        }
    }

    /** A source's url with its headers appended. */
    private fun address(s: Source): String =
        s.url + s.headers.entries.joinToString("") { "|${it.key}=${it.value}" }

    /**
     * For single-url titles: no source list, no late channel and no Stremio ids.
     */
    private fun play(url: String, ep: Episode?, start: Long) {
        val playerIntent = Intent(this, PlayerActivity::class.java).putExtra("url", url)
        watch(playerIntent, ep, start)
        Ads.beforePlay(this) {
            DeviceStatus.playing(tile.title, tile.image)
            startActivity(playerIntent)
        }
    }

    /** Title and position for the player, when there is something worth remembering. */
    private fun watch(intent: Intent, ep: Episode?, start: Long) {
        // The third argument is true when ep is last in season-episode order; when begin returns
        // null, the player gets neither watch nor start.
        val id = Watching.begin(tile, ep, ep != null && next(ep) == null) ?: return
        intent.putExtra("watch", id).putExtra("start", start)
    }

    // ---- helpers ----

    private fun busy(what: String) {
        // Clears the status so old counts don't show beside the spinner.
        listTitle.text = what
        status.text = ""
        progress.isVisible = true
    }

    private fun focusList(pos: Int) {
        // Scrolls first, then focuses after a post so the row has a chance to be laid out; if it
        // is still unbound, focus stays where it was.
        list.scrollToPosition(pos)
        list.post { list.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    /**
     * Truncates: 58 dp at density 2.75 is 159.5, which becomes 159 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun shape(fill: Int, stroke: Int, radius: Int) = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(fill)
        // A stroke of 0 means no border.
        if (stroke != 0) setStroke(dp(2), stroke)
    }

    /**
     * Focused: solid accent with a white edge; otherwise the accent at alpha 0x66 with no edge.
     */
    private fun button() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(accent, Color.WHITE, 24))
        addState(intArrayOf(), shape(ColorUtils.setAlphaComponent(accent, 0x66), 0, 24))
    }

    /**
     * Focus outranks selection; the selected season shows a faint accent only while unfocused.
     */
    private fun chip(selected: Boolean) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(ColorUtils.setAlphaComponent(accent, 0x55), accent, 18))
        addState(intArrayOf(), shape(if (selected) ColorUtils.setAlphaComponent(accent, 0x30) else 0xFF1A2232.toInt(), 0, 18))
    }

    /**
     * A focused row gets a light accent fill and an accent edge.
     */
    private fun rowBg() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(ColorUtils.setAlphaComponent(accent, 0x38), accent, 12))
        addState(intArrayOf(), shape(0xAA11161F.toInt(), 0, 12))
    }

    private class Holder(v: View) : RecyclerView.ViewHolder(v)

    // A row is either a source or an episode; [image] is only ever set on episodes.
    private class Line(val one: String, val two: String, val image: String, val action: () -> Unit)

    companion object {
        /**
         * Intent key onCreate reads the accent from; SearchActivity is sent the same key.
         */
        const val EXTRA_ACCENT = "accent"

        /**
         * How long a resume waits for the source it was last played from before
         * starting with whatever has arrived.
         */
        private const val AUTO_WAIT_MS = 8_000L
    }

}
