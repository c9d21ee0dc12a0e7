/*
 * Decides which panel messages to show and how, tracking what each install has already seen in
 * shared preferences. show() splits an incoming list into banners, whose remaining on-screen
 * milliseconds are kept in lineLeft and drawn into one marquee ticker, and popups, which wait in a
 * queue and are opened one at a time by next(). resume() and pause() bracket the visible span:
 * resume starts the clock and redraws, and pause charges elapsed time through settle(), cancels
 * the pending redraw and requeues an interrupted popup. All state lives in this singleton and is
 * touched from the main thread, apart from the seen report sent on a worker thread.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import coil.Coil
import coil.request.ImageRequest

import java.util.UUID
import kotlin.concurrent.thread

/**
 * Panel messages. Banners scroll in a ticker line at the bottom of the screen; every other style
 * is shown as a popup, one at a time, the rest waiting in a queue.
 *
 * A message is shown once per device unless it is marked everyOpen. A banner with seconds=N stays
 * for N seconds of time on screen (counted across panel opens), then is marked seen.
 *
 * An open popup is dismissed without being marked seen and requeued when the activity pauses;
 * the ticker stops posting on pause and is rebuilt on resume.
 */
object Messages {

    /**
     * Sentinel in lineLeft for banners without a time limit; settle() never decrements it and
     * drawTicker() leaves it out when picking the next wake-up.
     */
    private const val FOREVER = Long.MAX_VALUE
    /**
     * Marks a ticker view this object added, so tickerOf() finds it again instead of adding a
     * second one.
     */
    private const val TICKER_TAG = "wuffy_ticker"

    /** Accent color from the panel theme; CYAN until show(). */
    private var accent: Int = Color.CYAN

    private var host: Activity? = null
    private var appContext: Context? = null

    /** Posts the ticker redraw for when the next timed banner runs out. */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only drawTicker() posts this, and it removes any pending copy first, so at most one redraw
     * is ever waiting.
     */
    private val tick = Runnable { drawTicker() }

    /**
     * While non-null, next() refuses to open another popup; current is the message inside it,
     * which pause() puts back in the queue.
     */
    private var open: Dialog? = null
    private var current: PanelMessage? = null

    /** Uptime at which the current resumed span began (0 while paused); settle() charges the
     *  elapsed time to the banners. */
    private var runningSince = 0L

    /** Milliseconds remaining per banner; FOREVER means no limit. */
    private val lineLeft = HashMap<String, Long>()

    /** Banners of the current response, in the order the panel sent them. */
    private var lines: List<PanelMessage> = emptyList()

    /** Keys of popups already shown during this panel open. */
    private val shownThisOpen = HashSet<String>()

    /** Modal messages waiting their turn. Cleared by newOpening(), refilled by show(). */
    private val queue = ArrayDeque<PanelMessage>()

    /** The ticker label of the current host activity. */
    private var ticker: TextView? = null

    /**
     * Resets per-open state only; a banner that is still running gets its full seconds again on
     * the next show() unless prefs already hold its key.
     */
    fun newOpening() {
        shownThisOpen.clear()
        queue.clear()
        lineLeft.clear()
    }

    /** Rebuild the banner ticker and resume any queued modal. Called from onResume. */
    fun resume(activity: Activity) {
        host = activity
        ticker = tickerOf(activity)
        // A second resume without a pause keeps the span already running instead of restarting it.
        if (runningSince == 0L) runningSince = SystemClock.uptimeMillis()
        drawTicker()
        next(activity)
    }

    /**
     * Tear down everything that would otherwise outlive the visibility it serves. Called from
     * onPause. The open modal, if any, is dismissed WITHOUT being marked seen and goes back to the
     * top of the queue; the ticker stops posting.
     */
    fun pause(activity: Activity) {
        if (host != activity) return
        // Charge the time on screen up to now before the clock is zeroed; settle() does nothing
        // once runningSince is 0.
        settle()
        runningSince = 0L
        main.removeCallbacks(tick)
        // The listener is removed first, so this dismissal neither marks the message seen nor
        // chains to the next popup.
        open?.apply { setOnDismissListener(null); runCatching { dismiss() } }
        open = null
        // Put the interrupted modal back at the front so it shows again on resume.
        current?.let { shownThisOpen.remove(it.key); queue.addFirst(it) }
        current = null
        host = null
        ticker = null
    }

    /** Take a new list of messages: banners go to the ticker, the rest are queued as popups. */
    fun show(activity: Activity, list: List<PanelMessage>, accent: Int) {
        Messages.accent = accent
        appContext = activity.applicationContext
        val prefs = prefs(activity)
        // Time spent so far is charged to the previous banner list before lines is replaced.
        settle()

        lines = list.filter { it.style == "banner" }
        for (m in lines) {
            // A banner already being tracked keeps its remaining time; otherwise seconds=5 becomes
            // 5000 ms, and 0 or less becomes FOREVER.
            if (m.key in lineLeft) continue
            if (!m.everyOpen && m.key in prefs) continue
            lineLeft[m.key] = if (m.seconds > 0) m.seconds * 1000L else FOREVER
            // The panel sent it and the user will see it — that is the read receipt.
            reportSeen(activity, m)
        }
        drawTicker()

        // A popup is queued only if it was not shown in this open, is everyOpen or unseen in
        // prefs, and is not already waiting, so repeated show() calls add no duplicates.
        list.filterNot { it.style == "banner" }
            .filterNot { it.key in shownThisOpen }
            .filter { it.everyOpen || it.key !in prefs }
            .filterNot { m -> queue.any { it.key == m.key } }
            .forEach(queue::addLast)
        // host is null while paused, so queued popups wait for resume().
        host?.let(::next)
    }

    /** The activity's ticker view, or one added at the bottom of its content frame. */
    private fun tickerOf(activity: Activity): TextView? {
        activity.findViewById<TextView>(R.id.ticker)?.let { return it }
        // Without a ticker in the layout, a view is added to the content frame, or nothing is
        // drawn if that frame is not a FrameLayout.
        val layout = activity.findViewById<View>(android.R.id.content) as? FrameLayout ?: return null
        layout.findViewWithTag<TextView>(TICKER_TAG)?.let { return it }
        val view = TextView(activity)
        view.tag = TICKER_TAG
        view.textSize = 17f
        view.setPadding(activity.dp(18), activity.dp(9), activity.dp(18), activity.dp(9))
        view.isFocusable = false
        // Starts hidden; drawTicker() makes it visible only when some banner has time left.
        view.visibility = View.GONE
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        params.setMargins(activity.dp(28), 0, activity.dp(28), activity.dp(18))
        layout.addView(view, params)
        return view
    }

    /**
     * Example: runningSince 10000 and now 13000 give spent 3000; a banner with 5000 left drops to
     * 2000, one with 2000 drops to 0 and is saved as seen. Banners already at 0 are skipped, so
     * the prefs write happens once.
     */
    private fun settle() {
        if (runningSince == 0L) return
        val now = SystemClock.uptimeMillis()
        val spent = now - runningSince
        runningSince = now
        for (m in lines) {
            val left = lineLeft[m.key] ?: continue
            if (left == FOREVER || left <= 0) continue
            lineLeft[m.key] = (left - spent).coerceAtLeast(0)
            // An expired banner that is not shown on every open is marked seen for good.
            if (left - spent <= 0 && !m.everyOpen) {
                appContext?.let { prefs(it).edit().putBoolean(m.key, true).apply() }
            }
        }
    }

    private fun drawTicker() {
        main.removeCallbacks(tick)
        settle()
        val view = ticker ?: return
        // A banner missing from lineLeft counts as 0, so ones skipped by show() never appear.
        val alive = lines.filter { (lineLeft[it.key] ?: 0L) > 0L }
        // Each entry is "title: text", dropping whichever part is blank.
        val text = alive.joinToString("      •      ") {
            listOf(it.title, it.text).filter(String::isNotBlank).joinToString(": ")
        }
        if (text.isBlank()) { view.visibility = View.GONE; return }

        if (view.text.toString() != text) view.text = text
        val drawable = GradientDrawable()
        drawable.setColor(Color.argb(225, 10, 14, 22))
        drawable.setStroke(view.context.dp(1), accent)
        view.background = drawable
        view.setTextColor(Color.WHITE)
        view.ellipsize = TextUtils.TruncateAt.MARQUEE
        // -1 makes the marquee repeat without limit; isSelected below is what lets it scroll at
        // all.
        view.marqueeRepeatLimit = -1
        view.isSingleLine = true
        view.isSelected = true
        view.visibility = View.VISIBLE

        // Redraw when the nearest timed banner runs out; the marquee scrolls by itself.
        val wake = alive.mapNotNull { lineLeft[it.key] }
            .filter { it != FOREVER }.minOrNull()
        // Example: banners with 4000 and 9000 ms left post a redraw after 4050 ms; the 50 ms
        // margin lets settle() find the first at zero. Nothing is posted while paused.
        if (wake != null && runningSince != 0L) main.postDelayed(tick, wake + 50)
    }

    // -------------------------------------------------------------------------------------------

    private fun reportSeen(c: Context, m: PanelMessage) {
        val prefs = prefs(c)
        // Keyed by id rather than key, so each message id is reported once per install.
        val flag = "seen_reported_${m.id}"
        if (prefs.getBoolean(flag, false)) return
        val id = deviceId(c)
        // The request runs off the main thread; the flag is written only if it returns without
        // throwing.
        thread {
            runCatching {
                PanelApi.get("https://panels.example/panels/1pm/api/seen.php?id=${m.id}&d=$id")
                prefs.edit().putBoolean(flag, true).apply()
            }    // best-effort: without the flag it is reported again next time
        }
    }

    /** A random id kept for this install. */
    private fun deviceId(c: Context): String {
        val prefs = c.getSharedPreferences("device", Context.MODE_PRIVATE)
        // Created once and stored, so later calls return the same value.
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("id", it).apply()
        }
    }

    private fun next(activity: Activity) {
        // One popup at a time, and only for the activity that is currently resumed.
        if (open != null || activity != host) return
        if (activity.isFinishing || activity.isDestroyed) return
        val m = queue.removeFirstOrNull() ?: return
        shownThisOpen.add(m.key)
        current = m
        // Seen is recorded before it can be acknowledged: the user may back out of the dialog,
        // the panel must still count them.
        reportSeen(activity, m)

        val dialog = popup(activity, m, accent)
        // Any dismissal, including the back key, marks a non-everyOpen message seen and then opens
        // the next queued one.
        dialog.setOnDismissListener {
            if (!m.everyOpen) prefs(activity).edit().putBoolean(m.key, true).apply()
            open = null
            current = null
            next(activity)                                    // the next one waits its turn
        }
        dialog.show()
        open = dialog
    }

    private fun popup(activity: Activity, m: PanelMessage, accent: Int): Dialog {
        val dialog = Dialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(28), activity.dp(24), activity.dp(28), activity.dp(20))
        }
        root.background = GradientDrawable().apply {
            setColor(Color.parseColor("#151C2A"))
            cornerRadius = activity.dp(16).toFloat()
        }

        // The image loads asynchronously into the view and is capped at 45% of the screen height.
        if (m.image.isNotBlank()) {
            val image = ImageView(activity)
            image.adjustViewBounds = true
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            image.maxHeight = (activity.resources.displayMetrics.heightPixels * 0.45).toInt()
            Coil.imageLoader(image.context)
                .enqueue(ImageRequest.Builder(image.context).data(m.image).target(image).build())
            root.addView(image,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = activity.dp(16) })
        }

        if (m.title.isNotBlank())
            root.addView(TextView(activity).apply {
                text = m.title
                textSize = 22f
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
            })

        if (m.text.isNotBlank()) {
            // The body sits in a ScrollView so long text can scroll inside the dialog.
            val scroll = ScrollView(activity)
            scroll.addView(TextView(activity).apply {
                text = m.text
                textSize = 16f
                setTextColor(Color.parseColor("#D5DCE8"))
                setLineSpacing(0f, 1.2f)
            })
            root.addView(scroll,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { topMargin = activity.dp(8) })
        }

        val ok = Button(activity)
        ok.text = activity.getString(android.R.string.ok)
        ok.setTextColor(Color.BLACK)
        ok.background = GradientDrawable().apply {
            setColor(accent)
            cornerRadius = activity.dp(22).toFloat()
        }
        ok.setPadding(activity.dp(36), 0, activity.dp(36), 0)
        ok.setOnClickListener { dialog.dismiss() }
        root.addView(ok, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44))
            .apply { gravity = Gravity.END; topMargin = activity.dp(18) })

        dialog.setContentView(root)
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is 55% of the screen on TV and 90% elsewhere: 1920 px wide gives 1056 or 1728.
            it.setLayout((activity.resources.displayMetrics.widthPixels *
                (if (Screen.isTv(activity)) 0.55 else 0.9)).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The OK button takes focus so the popup can be closed with the remote alone.
        ok.isFocusableInTouchMode = true
        dialog.setOnShowListener { ok.requestFocus() }
        // Center and Enter are consumed on both down and up but dismiss only on up; other keys
        // fall through to default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) dialog.dismiss()
                true
            } else false
        }
        return dialog
    }

    /**
     * Holds the seen flags, keyed by message key, and the seen_reported flags.
     */
    private fun prefs(c: Context) =
        c.getSharedPreferences("messages", Context.MODE_PRIVATE)

    /**
     * Truncates toward zero: 18 dp at density 1.5 gives 27 px.
     */
    private fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
