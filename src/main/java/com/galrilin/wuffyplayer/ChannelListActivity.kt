/*
 * Shows a playlist from a URL as two linked lists: groups on one side and the channels of the
 * selected group on the other. The playlist is loaded and given EPG data on a single background
 * thread, then posted back to the main thread, which fills `sections` and restores the last viewed
 * group from the "panel" preferences. Both adapters read the shared `sections` list and `group`
 * index, and `showGroup` is the one place that changes `group` and refreshes both lists. Focusing
 * a group switches to it after a 250 ms delay held in `pendingGroup`, while a click or a D-pad
 * confirm switches at once. A locked group shows no channels until `Parental.ask` succeeds.
 * Entries flagged `list` open a nested copy of this activity, and other channels go to
 * `PlayerActivity` after `Ads.beforePlay`.
 */
package com.galrilin.wuffyplayer

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import java.util.Date
import java.util.concurrent.Executors

class ChannelListActivity : AppCompatActivity() {

    /**
     * Intent extra keys; `play` reuses them to pass the hide and locked sets and the accent on to
     * nested lists.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_HIDE = "hide"
        const val EXTRA_LOCKED = "locked"
        const val EXTRA_ACCENT = "accent"
    }

    private lateinit var groupsList: RecyclerView
    private lateinit var channelsList: RecyclerView
    private lateinit var groupTitle: TextView
    private lateinit var loading: ProgressBar
    private lateinit var message: TextView

    private var sections: List<Section> = emptyList()
    /**
     * Index into `sections` of the group shown on the right; -1 means no group has been shown yet.
     */
    private var group = -1
    private var accent = Color.parseColor("#00E5FF")
    /**
     * When true, the groups list scrolls horizontally as a strip instead of vertically.
     */
    private val across by lazy { Screen.portrait(this) }
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Delayed group switch scheduled by focus changes; cancelled whenever a newer focus change,
     * click or key press takes over.
     */
    private var pendingGroup: Runnable? = null
    private var lockedGroups: Set<String> = emptySet()
    private lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels)
        // Without a URL there is nothing to load, so the activity closes before any view is set
        // up.
        url = intent.getStringExtra(EXTRA_URL) ?: run { finish(); return }
        accent = intent.getIntExtra(EXTRA_ACCENT, accent)
        val hide: Set<String> = intent.getStringArrayExtra(EXTRA_HIDE)?.toSet() ?: emptySet()
        lockedGroups = intent.getStringArrayExtra(EXTRA_LOCKED)?.toSet() ?: emptySet()
        groupsList = findViewById(R.id.groups)
        channelsList = findViewById(R.id.channels)
        groupTitle = findViewById(R.id.group_title)
        loading = findViewById(R.id.loading)
        message = findViewById(R.id.message)
        findViewById<TextView>(R.id.list_name).apply {
            text = intent.getStringExtra(EXTRA_TITLE) ?: ""
            setTextColor(accent)
        }
        groupsList.layoutManager =
            LinearLayoutManager(this, if (across) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL, false)
        groupsList.adapter = groupsAdapter
        channelsList.layoutManager = LinearLayoutManager(this)
        channelsList.adapter = channelsAdapter
        // With no item animator, `notifyItemChanged` after a favourite toggle redraws the row in
        // place without a change animation.
        channelsList.itemAnimator = null
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first returns focus from the channels to the current group, and only closes
                // the screen when focus is already on the groups or no group is shown.
                if (channelsList.hasFocus() && group >= 0) focusGroup(group) else finish()
            }
        })
        io.execute {
            // Any exception from loading or EPG attachment is caught, so failure arrives as an
            // empty list plus `isFailure`, which picks the failure message over the empty-list
            // one.
            val r = runCatching { EpgLink.attach(HomeApi.loadPlaylist(url, hide), url) }
            main.post {
                // The activity may have closed while the load ran, so its views are not touched
                // then.
                if (isFinishing || isDestroyed) return@post
                loading.visibility = View.GONE
                sections = r.getOrDefault(emptyList())
                if (sections.isEmpty()) {
                    message.text = getString(if (r.isFailure) R.string.list_failed else R.string.empty_list)
                    message.visibility = View.VISIBLE
                    return@post
                }
                groupsAdapter.notifyDataSetChanged()
                val saved = getSharedPreferences("panel", MODE_PRIVATE).getString("group:$url", null)
                // An unknown or missing saved title gives -1, which is raised to 0, so the first
                // group is shown.
                val start = sections.indexOfFirst { it.title == saved }.coerceAtLeast(0)
                showGroup(start)
                // With a single group there is nothing to choose, so focus goes straight to its
                // first channel.
                if (sections.size == 1) focusChannel(0) else focusGroup(start)
            }
        }
    }

    override fun onDestroy() {
        io.shutdownNow()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN && groupsList.hasFocus() &&
            ((e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !across) || e.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || e.keyCode == KeyEvent.KEYCODE_ENTER)
        ) {
            // Adapter position of the focused group row, or `NO_POSITION` when nothing has focus.
            val at = (currentFocus?.let(groupsList::getChildAdapterPosition)) ?: RecyclerView.NO_POSITION
            if (at >= 0) {
                // Cancels a pending focus-driven switch so it cannot replace the group chosen by
                // this key press.
                pendingGroup?.let(main::removeCallbacks)
                if (at != group) showGroup(at)
                val g = sections.getOrNull(at)
                // A locked group asks for the parental PIN; otherwise the key moves focus into the
                // channel list.
                if (g != null && locked(g)) unlock(at) else focusChannel(0)
                return true
            }
        }
        return super.dispatchKeyEvent(e)
    }

    private fun locked(s: Section) = Parental.groupLocked(this, lockedGroups, s.title)

    /**
     * After a successful PIN, group icons are redrawn and `group` is reset to -1 so `showGroup`
     * runs fully and rebuilds the title and channel list for the same position.
     */
    private fun unlock(pos: Int): Unit = Parental.ask(this, accent) {
        groupsAdapter.notifyDataSetChanged()
        group = -1
        showGroup(pos)
        focusChannel(0)
    }

    /**
     * Positions outside `sections` are ignored. Otherwise the previous and new rows are repainted,
     * the header is set, channels are refreshed and scrolled to the top, and the title is saved
     * under "group:<url>" for the next visit.
     */
    private fun showGroup(pos: Int) {
        if (pos !in sections.indices) return
        val old = group
        group = pos
        if (old >= 0) groupsAdapter.notifyItemChanged(old)
        groupsAdapter.notifyItemChanged(pos)
        val g = sections[pos]
        groupTitle.text = when {
            locked(g) -> getString(R.string.parental_group, g.title)
            // A group whose first entry is a nested list is labelled as servers instead of
            // channels.
            g.channels.firstOrNull()?.list == true -> getString(R.string.group_servers, g.title, g.channels.size)
            else -> getString(R.string.group_count, g.title, g.channels.size)
        }
        channelsAdapter.notifyDataSetChanged()
        channelsList.scrollToPosition(0)
        getSharedPreferences("panel", MODE_PRIVATE).edit().putString("group:$url", g.title).apply()
    }

    private val groupsAdapter = object : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = sections.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false))

        override fun onBindViewHolder(h: Holder, pos: Int) {
            val g = sections[pos]
            val selected = pos == group
            // In the horizontal strip, rows shrink to their content and get 6 dp gaps.
            if (across) {
                (h.itemView.layoutParams as? RecyclerView.LayoutParams)?.apply {
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                    marginEnd = dp(6)
                }?.let { h.itemView.layoutParams = it }
                h.itemView.findViewById<TextView>(R.id.title).layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(6)
                }
                h.itemView.findViewById<TextView>(R.id.icon).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // Switches at once; unlike the key path it leaves focus where it is for an unlocked
            // group.
            h.itemView.setOnClickListener {
                val p = h.bindingAdapterPosition
                pendingGroup?.let(main::removeCallbacks)
                if (p != group) showGroup(p)
                sections.getOrNull(p)?.let { if (locked(it)) unlock(p) }
            }
            // Alpha 31 of 255 gives roughly a 12 % accent tint behind the selected group.
            h.itemView.background = rowBg(if (selected) ColorUtils.setAlphaComponent(accent, 31) else Color.TRANSPARENT)
            h.itemView.findViewById<TextView>(R.id.icon).apply {
                text = if (locked(g)) "🔒" else g.channels.size.toString()
                textSize = 12f
                setTextColor(0xFF7E8AA8.toInt())
            }
            h.itemView.findViewById<TextView>(R.id.title).apply {
                text = g.title
                setTextColor(if (selected) Color.WHITE else 0xFFBBD9FF.toInt())
            }
            // Every focus change cancels the pending switch. So moving quickly across three groups
            // shows only the last one, 250 ms after focus stops there.
            h.itemView.setOnFocusChangeListener { _, gained ->
                pendingGroup?.let(main::removeCallbacks)
                if (!gained) return@setOnFocusChangeListener
                val p = h.bindingAdapterPosition
                if (p == group) return@setOnFocusChangeListener
                pendingGroup = Runnable { showGroup(p) }.also { main.postDelayed(it, 250) }
            }
        }
    }

    private val channelsAdapter = object : RecyclerView.Adapter<Holder>() {
        // No group shown, or a locked group, yields zero rows, which keeps locked channels hidden.
        override fun getItemCount() = sections.getOrNull(group)?.takeUnless(::locked)?.channels?.size ?: 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

        override fun onBindViewHolder(h: Holder, pos: Int) {
            val ch = sections[group].channels[pos]
            h.itemView.background = rowBg(0xFF0F1420.toInt())
            h.itemView.findViewById<TextView>(R.id.name).text = when {
                // Nested-list entries never get the favourite star.
                ch.list -> ch.name
                Favorites.has(h.itemView.context, favTile(ch)) -> "★  ${ch.name}"
                else -> ch.name
            }
            val initial = h.itemView.findViewById<TextView>(R.id.initial).apply {
                // Placeholder letter: the first letter or digit, upper-cased, so "  9 News" gives
                // "9"; a name with neither shows "•".
                text = ch.name.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase() ?: "•"
                visibility = View.VISIBLE
            }
            val logo = h.itemView.findViewById<ImageView>(R.id.logo)
            // Holders are recycled, so any earlier load is cancelled and the old image cleared
            // before this row's logo is requested.
            CoilUtils.dispose(logo)
            logo.setImageDrawable(null)
            if (ch.logo.isNotBlank()) {
                val request = ImageRequest.Builder(logo.context)
                    .data(ch.logo)
                    .target(logo)
                    .crossfade(true)
                    .listener(onSuccess = { _, _ -> initial.visibility = View.INVISIBLE })
                    .build()
                Coil.imageLoader(logo.context).enqueue(request)
            }
            val nowTxt = h.itemView.findViewById<TextView>(R.id.now)
            val nextTxt = h.itemView.findViewById<TextView>(R.id.next)
            val bar = h.itemView.findViewById<ProgressBar>(R.id.epg_bar)
            val now = System.currentTimeMillis()
            // The current programme is the first entry whose start–stop range contains now; the
            // next one is the first entry starting after now, both in list order.
            val cur = ch.epg.firstOrNull { now in it.start..it.stop }
            val nxt = ch.epg.firstOrNull { it.start > now }
            val timeFmt = DateFormat.getTimeFormat(h.itemView.context)
            when {
                // Free-text info takes precedence over EPG data and hides the progress bar.
                ch.info.isNotBlank() -> {
                    nowTxt.text = ch.info
                    nowTxt.visibility = View.VISIBLE
                    bar.visibility = View.GONE
                }
                cur != null -> {
                    nowTxt.text = getString(R.string.now_line, timeFmt.format(Date(cur.start)), timeFmt.format(Date(cur.stop)), cur.title)
                    nowTxt.visibility = View.VISIBLE
                    // Percentage elapsed: a programme from 0 to 3,600,000 ms, at 900,000 ms, gives
                    // 25.
                    bar.progress = ((now - cur.start) * 100 / (cur.stop - cur.start)).toInt()
                    bar.progressTintList = ColorStateList.valueOf(accent)
                    bar.visibility = View.VISIBLE
                }
                else -> {
                    nowTxt.visibility = View.GONE
                    bar.visibility = View.GONE
                }
            }
            nextTxt.text = nxt?.let { getString(R.string.next_line, timeFmt.format(Date(it.start)), it.title) } ?: ""
            nextTxt.visibility = if (nxt == null) View.GONE else View.VISIBLE
            // The channel is looked up by the holder's position at click time, not the `pos`
            // captured at bind.
            h.itemView.setOnClickListener { sections.getOrNull(group)?.channels?.getOrNull(h.bindingAdapterPosition)?.let(::play) }
            // Long press toggles a favourite for playable channels and consumes the event. For
            // nested lists, or a stale position, it returns false.
            h.itemView.setOnLongClickListener {
                sections.getOrNull(group)?.channels?.getOrNull(h.bindingAdapterPosition)?.let { target ->
                    if (!target.list) {
                        val on = Favorites.toggle(this@ChannelListActivity, favTile(target))
                        Toast.makeText(this@ChannelListActivity, if (on) R.string.fav_added else R.string.fav_removed, Toast.LENGTH_SHORT).show()
                        // Rebinds the row so the star reflects the new state.
                        notifyItemChanged(h.bindingAdapterPosition)
                        true
                    } else false
                } ?: false
            }
        }
    }

    private fun focusGroup(pos: Int) {
        groupsList.scrollToPosition(pos)
        // The row may only exist after scrolling lays it out, so focus is requested on the next
        // frame.
        groupsList.post { groupsList.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    /**
     * Retries up to 8 times, 50 ms apart, when the row is not yet bound, for example right after
     * `notifyDataSetChanged`.
     */
    private fun focusChannel(pos: Int, tries: Int = 0) {
        channelsList.scrollToPosition(pos)
        channelsList.post {
            val v = channelsList.findViewHolderForAdapterPosition(pos)?.itemView
            if (v != null) v.requestFocus()
            else if (tries < 8) main.postDelayed({ focusChannel(pos, tries + 1) }, 50)
        }
    }

    private fun play(ch: Channel) {
        if (ch.list) {
            startActivity(
                Intent(this, ChannelListActivity::class.java)
                    .putExtra(EXTRA_URL, ch.url)
                    .putExtra(EXTRA_TITLE, ch.name)
                    .putExtra(EXTRA_HIDE, intent.getStringArrayExtra(EXTRA_HIDE))
                    .putExtra(EXTRA_LOCKED, intent.getStringArrayExtra(EXTRA_LOCKED))
                    .putExtra(EXTRA_ACCENT, accent)
            )
            return
        }
        // Alternative sources are gathered from every channel in every section, not only the
        // current group.
        val sources = SameChannel.links(ch.name, ch.url, sections.asSequence().flatMap { it.channels }.map { it.name to it.url })
        Ads.beforePlay(this) {
            startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("url", ch.url)
                    .putStringArrayListExtra("sources", sources)
            )
        }
    }

    /**
     * Favourites are stored as "live" tiles, and `Favorites.has` checks the same tile, so the star
     * matches what was toggled.
     */
    private fun favTile(ch: Channel) = Tile(
        kind = "live", title = ch.name, image = ch.logo, url = ch.url
    )

    /**
     * Converts dp to pixels; 6 dp at density 2.0 gives 12 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * The focused state must be added first, because a `StateListDrawable` uses the first matching
     * entry and the empty state set matches everything.
     */
    private fun rowBg(normal: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), rowBgShape(ColorUtils.setAlphaComponent(accent, 56), accent))
        addState(intArrayOf(), rowBgShape(normal, Color.TRANSPARENT))
    }

    private fun rowBgShape(color: Int, stroke: Int) = GradientDrawable().apply {
        cornerRadius = dp(12).toFloat()
        setColor(color)
        // A transparent stroke colour means no border, which the unfocused shape uses.
        if (stroke != Color.TRANSPARENT) setStroke(dp(2), stroke)
    }

    /**
     * Plain holder; child views are looked up on each bind.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v)
}
