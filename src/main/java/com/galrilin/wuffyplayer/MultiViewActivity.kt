/*
 * Shows two to four video streams at once on one landscape screen, with only one slot playing
 * sound at a time. The user first picks a screen count. Each slot is then filled through a picker
 * overlay that walks the cached home-screen categories, lists, playlists and Stremio catalogs.
 * Remote loads run on a small thread pool and post their results back to the main thread. A chosen
 * URL goes through playInSlot, which may resolve an embed first; playInSlotInner then builds a
 * per-slot ExoPlayer, and handleSlotError retries with forced MIME types, reconnects and finally
 * moves the slot to libVLC. The slots array is the shared state that drawing, selection and key
 * handling all read, and releaseSlot is the only place that clears an entry.
 */
package com.galrilin.wuffyplayer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class MultiViewActivity : AppCompatActivity() {

    /**
     * Main-thread handler; every result from the io pool is posted through it before any view or
     * slot is touched.
     */
    private val main = Handler(Looper.getMainLooper())
    // Background work: embed resolving, source lookups and list loading.
    private val io = Executors.newFixedThreadPool(3)

    /**
     * Per-slot playback record. At most one of player (ExoPlayer) or vlcPlayer is live at a time,
     * and vlcLayout is the view added to the slot frame for VLC output. triedHls and
     * triedProgressive record which forced MIME retries were already used, mimeHint keeps the
     * forced type, reconnects counts delayed re-prepares, and vlcAttempted stops a second VLC
     * fallback. A new record is built on every playInSlotInner call, so these counters start fresh
     * after each MIME retry.
     */
    class SlotState(
        var player: ExoPlayer? = null, var vlcPlayer: MediaPlayer? = null,
        var vlcLayout: VLCVideoLayout? = null,
        var title: String, var url: String,
        var triedHls: Boolean = false, var triedProgressive: Boolean = false,
        var mimeHint: String? = null,
        var reconnects: Int = 0, var started: Boolean = false,
        var vlcAttempted: Boolean = false
    )

    // Up to 8 retries per load, but no retry for response codes PlayerActivity.refused() flags.
    private class SlotRetryPolicy : DefaultLoadErrorHandlingPolicy(8) {
        // Returning C.TIME_UNSET ends retrying, so the load error goes straight to the player and
        // on to onPlayerError; every other error keeps the default backoff within the retry count
        // passed to the superclass.
        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val e = info.exception
            if (e is HttpDataSource.InvalidResponseCodeException && PlayerActivity.refused(e.responseCode)) {
                return C.TIME_UNSET
            }
            return super.getRetryDelayMsFor(info)
        }
    }

    /**
     * Indexed 0 to 3 to match the slot views; a null entry means the slot is empty. Only indices
     * below screenCount are ever shown.
     */
    private val slots = arrayOfNulls<SlotState>(4)
    /**
     * Stays 0 until a count is chosen in the screen count picker; the back handler uses 0 to mean
     * the grid was never set up.
     */
    private var screenCount = 0
    /**
     * Index of the slot whose player is unmuted and whose border uses the accent color.
     */
    private var selected = 0
    /**
     * Default accent color, replaced in onCreate by the EXTRA_ACCENT int extra when the intent
     * carries one.
     */
    private var accent = Color.parseColor("#00E5FF")

    private lateinit var slotFrames: Array<View>
    private lateinit var playerViews: Array<PlayerView>
    private lateinit var labels: Array<TextView>
    private lateinit var audioIcons: Array<TextView>
    private lateinit var empties: Array<TextView>

    private lateinit var topRow: View
    private lateinit var bottomRow: View

    internal lateinit var pickerOverlay: View
    private lateinit var pickerTitle: TextView
    private lateinit var pickerPath: TextView
    private lateinit var pickerLoading: ProgressBar
    private lateinit var pickerList: RecyclerView
    /**
     * Slot the picker is filling; set by openPicker and read when a source is finally played or
     * the picker closes.
     */
    internal var pickerSlot = -1
    private var pickerCategories: List<Category> = emptyList()
    /**
     * Titles of the levels the user has drilled into. Back pops one title, and playing a source
     * clears the stack.
     */
    internal val pickerStack = ArrayList<String>()
    /**
     * False while the screen count picker ignores clicks; see showScreenCountPicker.
     */
    private var pickerReady = false
    /**
     * Created on the first VLC fallback and shared by all slots; released only in onDestroy.
     */
    private var libVLC: LibVLC? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multiview)
        // Keeps the display on while streams play without user input.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Force landscape on phones
        if (!Screen.isTv(this)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        hideSystemBars()
        // The intent extra overrides the default accent, and the same value colors the border of
        // the selected slot.
        accent = intent.getIntExtra(EXTRA_ACCENT, accent)

        slotFrames = arrayOf(
            findViewById(R.id.slot_0), findViewById(R.id.slot_1),
            findViewById(R.id.slot_2), findViewById(R.id.slot_3)
        )
        playerViews = arrayOf(
            findViewById(R.id.player_0), findViewById(R.id.player_1),
            findViewById(R.id.player_2), findViewById(R.id.player_3)
        )
        labels = arrayOf(findViewById(R.id.label_0), findViewById(R.id.label_1), findViewById(R.id.label_2), findViewById(R.id.label_3))
        audioIcons = arrayOf(findViewById(R.id.audio_0), findViewById(R.id.audio_1), findViewById(R.id.audio_2), findViewById(R.id.audio_3))
        empties = arrayOf(findViewById(R.id.empty_0), findViewById(R.id.empty_1), findViewById(R.id.empty_2), findViewById(R.id.empty_3))

        topRow = findViewById(R.id.mv_top_row)
        bottomRow = findViewById(R.id.mv_bottom_row)

        pickerOverlay = findViewById(R.id.picker_overlay)
        pickerTitle = findViewById(R.id.picker_title)
        pickerPath = findViewById(R.id.picker_path)
        pickerLoading = findViewById(R.id.picker_loading)
        pickerList = findViewById(R.id.picker_list)
        pickerList.layoutManager = LinearLayoutManager(this)

        // Wires all four frames even when fewer are visible; hidden frames get no clicks or focus.
        for (i in 0 until 4) {
            slotFrames[i].setOnClickListener { onSlotClick(i) }
            // Returning true consumes the long press so it does not also fire as a click.
            slotFrames[i].setOnLongClickListener { onSlotLongClick(i); true }
            slotFrames[i].setOnFocusChangeListener { _, hasFocus -> drawBorder(i, hasFocus) }
        }

        // Back is checked in this order: before a count is chosen it leaves at once; with the
        // picker open it steps back one level; with any stream loaded it asks first; otherwise it
        // leaves.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (screenCount == 0) { finish(); return }
                if (pickerOverlay.visibility == View.VISIBLE) { closePicker(); return }
                if (slots.any { it != null }) {
                    AlertDialog.Builder(this@MultiViewActivity)
                        .setMessage("Close Multi View?")
                        .setPositiveButton("Yes") { _, _ -> finish() }
                        .setNegativeButton("No", null)
                        .show()
                    return
                }
                finish()
            }
        })

        // The grid stays hidden until a count is picked, because the count picker reveals mv_grid.
        showScreenCountPicker()
    }

    // Screen count picker
    private fun showScreenCountPicker() {
        // Clicks are ignored until the delayed post below sets this flag back to true.
        pickerReady = false
        pickerTitle.text = "How many screens?"
        pickerPath.visibility = View.GONE
        pickerLoading.visibility = View.GONE

        val items = listOf(PickerItem("2 screens"), PickerItem("3 screens"), PickerItem("4 screens"))
        pickerList.adapter = PickerAdapter(items) { item ->
            if (!pickerReady) return@PickerAdapter
            // Maps the label text back to a count, so these strings must match the three items
            // above; anything unmatched becomes 4.
            screenCount = when (item.label) {
                "2 screens" -> 2
                "3 screens" -> 3
                else -> 4
            }
            pickerOverlay.visibility = View.GONE
            findViewById<View>(R.id.mv_grid).visibility = View.VISIBLE
            applyLayout()
            // Puts focus and the audio marker on the first slot once the layout is applied.
            select(0)
        }
        pickerOverlay.visibility = View.VISIBLE
        focusFirstItem()

        // Picks are ignored for the first 500 ms, so the key press that opened
        // this screen can't instantly choose the already-focused first item.
        main.postDelayed({ pickerReady = true }, 500)
    }

    /**
     * Frames 0 and 1 are always visible; the count decides whether the bottom row and frames 2 and
     * 3 appear. Any count other than 2 or 3 shows all four.
     */
    private fun applyLayout() {
        when (screenCount) {
            2 -> {
                bottomRow.visibility = View.GONE
                slotFrames[2].visibility = View.GONE
                slotFrames[3].visibility = View.GONE
            }
            3 -> {
                bottomRow.visibility = View.VISIBLE
                slotFrames[2].visibility = View.VISIBLE
                slotFrames[3].visibility = View.GONE
                (slotFrames[2].layoutParams as LinearLayout.LayoutParams).weight = 1f
            }
            else -> {
                bottomRow.visibility = View.VISIBLE
                slotFrames[2].visibility = View.VISIBLE
                slotFrames[3].visibility = View.VISIBLE
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Releases every player whenever the activity leaves the screen, including when
        // goFullscreen starts PlayerActivity, so the slots come back empty afterwards.
        for (i in 0 until 4) releaseSlot(i)
    }

    override fun onDestroy() {
        // shutdownNow interrupts running background loads; their later main-thread posts can still
        // arrive.
        io.shutdownNow()
        libVLC?.release(); libVLC = null
        super.onDestroy()
    }

    // Slot interaction
    private fun onSlotClick(i: Int) {
        if (pickerOverlay.visibility == View.VISIBLE) return
        // A click on an empty slot opens the source picker for it; a click on a filled slot moves
        // the audio there.
        if (slots[i] == null) openPicker(i) else select(i)
    }

    private fun onSlotLongClick(i: Int) {
        if (pickerOverlay.visibility == View.VISIBLE) return
        // A long press on an empty slot behaves like a click and opens the picker.
        val s = slots[i] ?: return openPicker(i)
        val opts = arrayOf("Switch audio here", "Change source", "Remove", "Fullscreen")
        // Item indexes map to the options above: 0 moves the audio, 1 opens the picker, 2 releases
        // and redraws, 3 opens fullscreen.
        AlertDialog.Builder(this).setTitle(s.title).setItems(opts) { _, which ->
            when (which) {
                0 -> select(i)
                1 -> openPicker(i)
                2 -> { releaseSlot(i); drawSlot(i) }
                3 -> goFullscreen(i)
            }
        }.show()
    }

    private fun goFullscreen(i: Int) {
        val s = slots[i] ?: return
        // Passes the slot's stored URL, including any header suffix, as the "url" extra.
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("url", s.url))
    }

    // Core
    private fun select(i: Int) {
        // Indices outside the chosen layout are ignored, so a hidden frame can never take the
        // audio.
        if (i >= screenCount) return
        selected = i
        for (s in 0 until screenCount) {
            slots[s]?.let {
                // Only the chosen slot is audible: ExoPlayer uses a 0–1 volume and VLC a 0–100
                // volume, so slot i gets 1f or 100 and the rest get 0.
                it.player?.volume = if (s == i) 1f else 0f
                it.vlcPlayer?.setVolume(if (s == i) 100 else 0)
            }
            audioIcons[s].visibility = if (s == i && slots[s] != null) View.VISIBLE else View.GONE
            // Every visible border is redrawn, because the selected slot changed and the old one
            // must lose its accent stroke.
            drawBorder(s, slotFrames[s].hasFocus())
        }
        // Focus follows selection, so D-pad navigation starts from the slot that has the audio.
        slotFrames[i].requestFocus()
    }

    /**
     * Draws the border as a transparent foreground with an optional stroke. A focused slot gets 3
     * dp, an unfocused selected slot 2 dp, and the accent color only when the slot is selected and
     * holds a stream. For example, a focused empty slot gets a 3 dp #444444 stroke, and an
     * unfocused playing selected slot gets a 2 dp accent stroke.
     */
    private fun drawBorder(i: Int, focused: Boolean) {
        val isSel = i == selected && slots[i] != null
        slotFrames[i].foreground = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            // With neither focus nor selection, no stroke is set and the frame shows no border.
            if (focused || isSel) setStroke(dp(if (focused) 3 else 2), if (isSel) accent else Color.parseColor("#444444"))
        }
    }

    /**
     * Syncs the empty hint, the title label, the audio icon and the border with whatever slots[i]
     * holds now.
     */
    private fun drawSlot(i: Int) {
        val s = slots[i]
        empties[i].visibility = if (s == null) View.VISIBLE else View.GONE
        labels[i].visibility = if (s != null) View.VISIBLE else View.GONE
        labels[i].text = s?.title ?: ""
        audioIcons[i].visibility = if (i == selected && s != null) View.VISIBLE else View.GONE
        drawBorder(i, slotFrames[i].hasFocus())
    }

    /**
     * Empty slots return at once, so this can be called on all four slots safely. The VLC event
     * listener is cleared before stopping, so no late events are posted for a player that is being
     * released.
     */
    private fun releaseSlot(i: Int) {
        val s = slots[i] ?: return
        s.player?.release()
        s.vlcPlayer?.run { setEventListener(null); detachViews(); stop(); release() }
        // Removes the VLC surface added by playSlotVlc, so the PlayerView underneath shows again
        // for the next stream.
        s.vlcLayout?.let { (slotFrames[i] as ViewGroup).removeView(it) }
        slots[i] = null
        playerViews[i].player = null
        drawSlot(i)
    }

    /**
     * Entry point for playing a URL in a slot. Embed pages are resolved on the io pool only on a
     * first attempt: a MIME override or a retry flag means the URL already failed once, so it is
     * played as it is.
     */
    internal fun playInSlot(i: Int, title: String, rawUrl: String, mimeOverride: String? = null, retryHls: Boolean = false, retryProg: Boolean = false) {
        if (mimeOverride == null && !retryHls && !retryProg && EmbedResolver.isEmbed(rawUrl)) {
            labels[i].text = "Resolving..."; labels[i].visibility = View.VISIBLE
            // What the slot plays now; a removal or a newer choice while resolving changes it.
            val before = slots[i]?.url
            io.execute {
                // Any failure while resolving becomes an empty string, which the posted block
                // treats as "no stream".
                val direct = try { EmbedResolver.resolve(rawUrl) } catch (e: Throwable) { "" }
                main.post {
                    // The activity may have finished while resolving, so the result is dropped
                    // instead of creating a player.
                    if (isFinishing || isDestroyed) return@post
                    // A stopped screen, or a slot removed or refilled meanwhile, keeps what it has.
                    if (slots[i]?.url != before || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { drawSlot(i); return@post }
                    if (direct.isNotBlank()) playInSlotInner(i, title, direct)
                    else labels[i].text = "$title (no stream)"
                }
            }
            return
        }
        playInSlotInner(i, title, rawUrl, mimeOverride, retryHls, retryProg)
    }

    /**
     * Builds a fresh ExoPlayer for slot i. Any previous player in the slot is released first, so a
     * retry fully replaces the old state.
     */
    private fun playInSlotInner(i: Int, title: String, rawUrl: String, mimeOverride: String? = null, retryHls: Boolean = false, retryProg: Boolean = false) {
        releaseSlot(i)

        // The raw URL carries request headers after the address; they are split off so only
        // cleanUrl is used as the media URI.
        val (cleanUrl, headers) = StreamHeaders.split(rawUrl)
        val restHeaders = headers.toMutableMap()
        // DRM settings are taken from the header map before the rest of the map becomes HTTP
        // request headers.
        val drm = Drm.take(restHeaders)
        StreamHeaders.addBrowserFingerprint(restHeaders)
        // User-Agent is pulled out because the data source sets it through setUserAgent; the
        // remaining headers go out with every request.
        val userAgent = restHeaders.entries
            .firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.value
        val extraHeaders = restHeaders.filterKeys { !it.equals("User-Agent", ignoreCase = true) }

        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()

        val dataSource = OkHttpDataSource.Factory(http)
            .setDefaultRequestProperties(extraHeaders)
            .setUserAgent(userAgent ?: "Lavf/60.16.100 ExoPlayer")

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSource)
            .setLoadErrorHandlingPolicy(SlotRetryPolicy())
        // ClearKey keys are served locally through LocalMediaDrmCallback, so no license request is
        // made. Otherwise the default provider sends license requests through the same data
        // source, and so with the same headers.
        if (drm?.clearKeys != null) {
            mediaSourceFactory.setDrmSessionManagerProvider {
                DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setMultiSession(true)
                    .build(LocalMediaDrmCallback(drm.clearKeys))
            }
        } else {
            mediaSourceFactory.setDrmSessionManagerProvider(
                DefaultDrmSessionManagerProvider().apply { setDrmHttpDataSourceFactory(dataSource) }
            )
        }

        // Buffer budget: 15s min, 60s max, 2s to start playback, 4s after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 60_000, 2_000, 4_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val renderers = DefaultRenderersFactory(this).setEnableDecoderFallback(true)

        val exo = ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build().apply { setWakeMode(C.WAKE_MODE_NETWORK) }

        // Positional arguments: the new ExoPlayer, no VLC player or layout, title, the raw URL
        // (headers kept, so retries can split them again), the two retry flags and the forced MIME
        // type.
        val st = SlotState(exo, null, null, title, rawUrl, retryHls, retryProg, mimeOverride)
        slots[i] = st

        val mediaItem = MediaItem.Builder().setUri(Uri.parse(cleanUrl)).apply {
            mimeOverride?.let { setMimeType(it) }
            // Caps the live playback speed at 1.0, so the player does not speed up to catch the
            // live edge.
            setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setMaxPlaybackSpeed(1.0f).build())
            // A license server is configured only when DRM data exists without ClearKey keys and
            // the license URI is not blank.
            if (drm != null && drm.clearKeys == null && drm.license.isNotBlank()) {
                setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(drm.scheme)
                        .setLicenseUri(drm.license)
                        .setLicenseRequestHeaders(drm.licenseHeaders)
                        .setMultiSession(true)
                        .build()
                )
            }
        }.build()

        // A new slot starts muted unless it is the selected one; a fresh pick then gets the audio
        // through select(i) below.
        exo.volume = if (i == selected) 1f else 0f
        playerViews[i].player = exo

        exo.addListener(SlotPlaybackListener(st, this, i))

        exo.setMediaItem(mediaItem)
        exo.playWhenReady = true
        exo.prepare()

        drawSlot(i)
        // A fresh pick moves the audio and focus to that slot; a retry leaves them where they are.
        if (mimeOverride == null) select(i)
    }

    /**
     * Chooses the next recovery step for a failed slot, trying the branches in order. For parsing
     * or manifest errors it first retries as HLS, then as MPEG-TS. A behind-live-window error
     * jumps back to the live edge. Errors with codes 2000–2999 get up to five delayed re-prepares.
     * Anything left falls back to libVLC once, and after that the label shows "(failed)".
     */
    internal fun handleSlotError(i: Int, err: PlaybackException) {
        val s = slots[i] ?: return
        val parseError = err.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || err.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || err.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                || err.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
        val transient = err.errorCode in 2000..2999
        when {
            parseError && !s.triedHls ->
                playInSlot(i, s.title, s.url, "application/x-mpegURL", retryHls = true, retryProg = false)
            parseError && !s.triedProgressive ->
                playInSlot(i, s.title, s.url, "video/mp2t", retryHls = true, retryProg = true)
            err.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
                s.player?.seekToDefaultPosition(); s.player?.prepare()
            }
            // The reconnect delay grows by 2 seconds each time: 2, 4, 6, 8 and 10 seconds for
            // attempts 1 to 5.
            transient && s.reconnects < 5 -> {
                s.reconnects++
                main.postDelayed({ if (slots[i] === s) { s.player?.seekToDefaultPosition(); s.player?.prepare() } }, s.reconnects * 2000L)
            }
            !s.vlcAttempted -> {
                s.vlcAttempted = true
                // Passes the raw URL, so VLC splits the headers itself.
                playSlotVlc(i, s.title, s.url)
            }
            else -> labels[i].text = "${s.title} (failed)"
        }
    }

    //libVLC fallback (real VLC decoder)
    private fun playSlotVlc(i: Int, title: String, rawUrl: String) {
        var st = slots[i]
        // The Exo player is released and detached first, so the two players never share audio or
        // the view.
        st?.player?.release(); st?.player = null
        playerViews[i].player = null
        try {
            if (libVLC == null) libVLC = LibVLC(this, arrayListOf("--no-drop-late-frames", "--no-skip-frames", "--rtsp-tcp"))
            val (playUrl, headers) = StreamHeaders.split(rawUrl)
            val media = Media(libVLC!!, Uri.parse(playUrl))
            // Maps known headers to VLC's own HTTP options, compared in lowercase; any other
            // header is added as a ":sout-http-headers" option.
            headers.forEach { (k, v) ->
                val key = k.lowercase()
                when {
                    key == "user-agent" -> media.addOption(":http-user-agent=$v")
                    key == "referer"    -> media.addOption(":http-referrer=$v")
                    key == "cookie"     -> media.addOption(":http-cookies=$v")
                    key == "origin"     -> media.addOption(":http-origin=$v")
                    else                -> media.addOption(":sout-http-headers=$k: $v")
                }
            }
            if (headers.keys.none { it.equals("User-Agent", true) }) media.addOption(":http-user-agent=VLC/3.0.21 LibVLC/3.0.21")
            // Asks VLC for a 3000 ms network cache.
            media.addOption(":network-caching=3000")

            val vlcLayout = VLCVideoLayout(this).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
            (slotFrames[i] as ViewGroup).addView(vlcLayout, 1)

            val vlcPlayer = MediaPlayer(libVLC!!)
            vlcPlayer.attachViews(vlcLayout, null, false, false)
            vlcPlayer.setEventListener { event ->
                main.post {
                    // Events are checked against the slot's current player, so a released or
                    // replaced VLC player cannot change the label.
                    if (slots[i]?.vlcPlayer !== vlcPlayer) return@post
                    when (event.type) {
                        MediaPlayer.Event.Playing -> slots[i]?.started = true
                        MediaPlayer.Event.EncounteredError -> labels[i].text = "$title (failed)"
                    }
                }
            }
            vlcPlayer.media = media
            // The player holds the media from here on, so this method's own reference is released.
            media.release()
            vlcPlayer.setVolume(if (i == selected) 100 else 0)
            vlcPlayer.play()

            // A new SlotState is made only if the slot was cleared meanwhile; otherwise the
            // existing one gets the VLC fields.
            st = st ?: SlotState(null, null, null, title, rawUrl)
            st.vlcPlayer = vlcPlayer; st.vlcLayout = vlcLayout; st.vlcAttempted = true
            slots[i] = st
            drawSlot(i)
        } catch (e: Throwable) { labels[i].text = "$title (failed)" }
    }

    // D-pad navigation between slots, handled in dispatchKeyEvent so it works
    // regardless of which view has focus
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (pickerOverlay.visibility == View.VISIBLE) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Slots are laid out as a 2×2 grid: 0 and 1 on top, 2 and 3 below. Only visible frames
            // are searched; with no frame focused, the selected slot is used.
            val focused = slotFrames.take(screenCount).indexOfFirst { it.hasFocus() }
            val current = if (focused < 0) selected else focused
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER -> { onSlotClick(current); return true }
                // Up moves from the bottom row to the slot directly above (2→0, 3→1).
                KeyEvent.KEYCODE_DPAD_UP -> { if (current >= 2) { slotFrames[current - 2].requestFocus(); return true } }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val next = when {
                        // Down moves straight down when that slot exists. With three screens, both
                        // top slots lead to slot 2: from 1, 1+2=3 is not below 3, so the second
                        // branch gives 2.
                        current < 2 && current + 2 < screenCount -> current + 2
                        current < 2 && screenCount == 3 -> 2
                        else -> -1
                    }
                    if (next >= 0) { slotFrames[next].requestFocus(); return true }
                }
                // Left moves only from the right column (odd index) to its neighbor.
                KeyEvent.KEYCODE_DPAD_LEFT -> { if (current % 2 == 1) { slotFrames[current - 1].requestFocus(); return true } }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Right moves from the left column only when the neighbor is visible, so with
                    // three screens slot 2 stays put.
                    val next = if (current % 2 == 0 && current + 1 < screenCount) current + 1 else -1
                    if (next >= 0) { slotFrames[next].requestFocus(); return true }
                }
                KeyEvent.KEYCODE_DPAD_CENTER -> { onSlotClick(current); return true }
                KeyEvent.KEYCODE_MENU -> {
                    // Menu opens the long-press options only for a filled slot, but the key is
                    // always consumed.
                    if (slots[current] != null) onSlotLongClick(current)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // Custom picker (uses home panel data)
    private fun openPicker(slot: Int) {
        pickerSlot = slot
        val prefs = getSharedPreferences("panel", MODE_PRIVATE)
        val json = prefs.getString("home", null)
        if (json == null) { Toast.makeText(this, "Home screen not loaded yet", Toast.LENGTH_SHORT).show(); return }
        val home = runCatching { HomeApi.parse(json) }.getOrNull()
        if (home == null) { Toast.makeText(this, "Could not read the home screen", Toast.LENGTH_SHORT).show(); return }

        pickerCategories = home.categories
        // Each opening starts at the top level, whatever was drilled into before.
        pickerStack.clear()
        showPickerCategories()
        pickerOverlay.visibility = View.VISIBLE
        pickerList.requestFocus()
    }

    /**
     * Steps back one picker level. The popped stack leaves its new last title, which is looked up
     * only among top-level categories. A title from a subcategory, group or playlist finds no
     * match there, so the view falls back to the category list. With an empty stack, the overlay
     * closes and focus returns to the slot that opened it.
     */
    private fun closePicker() {
        if (pickerStack.isNotEmpty()) {
            pickerStack.removeLastOrNull()
            if (pickerStack.isNotEmpty()) {
                val path = pickerStack.last()
                var cat: Category? = null
                for (existing in pickerCategories) {
                    if (existing.title == pickerStack.last()) { cat = existing; break }
                }
                showPickerItems(path, cat)
            } else {
                showPickerCategories()
            }
            return
        }
        pickerOverlay.visibility = View.GONE
        pickerLoading.visibility = View.GONE
        // pickerSlot is at least 0 here, because the back handler only reaches this while the
        // overlay is open.
        slotFrames[pickerSlot].requestFocus()
    }

    private fun showPickerCategories() {
        pickerTitle.text = "Pick a source"
        pickerPath.visibility = View.GONE
        pickerLoading.visibility = View.GONE
        // Each label is the category icon and title, separated by two spaces.
        val items = pickerCategories.map { PickerItem("${it.icon}  ${it.title}", category = it) }
        pickerList.adapter = PickerAdapter(items) { item ->
            item.category?.let {
                // The title is pushed before opening, so openCategory can pop it again when the
                // category turns out to be empty.
                pickerStack.add(it.title)
                openCategory(it)
            }
        }
        focusFirstItem()
    }

    /**
     * Chooses how to show a category, checking in order: child categories, a linked list with a
     * URL, a Stremio addon or catalogs, plain items; otherwise it reports nothing to pick.
     */
    private fun openCategory(cat: Category) {
        when {
            cat.children.isNotEmpty() -> showPickerSubcategories(cat)
            cat.kind == "list" && cat.url.isNotBlank() -> loadLinkedList(cat)
            (cat.kind == "stremio" && cat.addon.isNotBlank()) || cat.catalogs.isNotEmpty() -> loadStremio(cat)
            cat.items.isNotEmpty() -> showPickerTiles(cat.title, cat.items)
            else -> {
                // Undoes the push made by the caller, so back does not step into a level that was
                // never shown.
                pickerStack.removeLastOrNull()
                Toast.makeText(this, "This category has no sources to pick", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showPickerSubcategories(parent: Category) {
        pickerTitle.text = parent.title
        pickerPath.text = "Categories"
        pickerPath.visibility = View.VISIBLE
        pickerLoading.visibility = View.GONE
        val items = ArrayList<PickerItem>()
        // The parent's own items are offered first as a copy without children, so opening it skips
        // the subcategory branch.
        if (parent.items.isNotEmpty()) items += PickerItem("${parent.icon}  ${parent.title} (items)", category = parent.copy(children = emptyList()))
        for (child in parent.children) {
            items += PickerItem("${child.icon}  ${child.title}", category = child)
        }
        pickerList.adapter = PickerAdapter(items) { item ->
            item.category?.let {
                pickerStack.add(it.title)
                openCategory(it)
            }
        }
        focusFirstItem()
    }

    /**
     * Lists tiles in this order: playlist folders with a URL, then playable tiles, then Stremio
     * tiles that still need a source lookup. Playlists without a URL and tiles of kind "category"
     * are left out. If nothing remains, a toast is shown and the current list stays.
     */
    internal fun showPickerTiles(title: String, tiles: List<Tile>) {
        pickerTitle.text = title
        pickerPath.visibility = View.GONE
        pickerLoading.visibility = View.GONE
        val groups = tiles.filter { it.kind == "playlist" && it.url.isNotBlank() }
        val unresolved = tiles.filter { it.isStremio && it.url.isBlank() }
        val playable = tiles.filter { it.url.isNotBlank() && it.kind != "playlist" && it.kind != "category" }
        val items = ArrayList<PickerItem>()
        for (g in groups) items += PickerItem("\uD83D\uDCC2  ${g.title}", tile = g)
        for (p in playable) items += PickerItem(p.title, tile = p)
        for (u in unresolved) items += PickerItem(u.title, tile = u)
        if (items.isEmpty()) {
            Toast.makeText(this, "No playable items here", Toast.LENGTH_SHORT).show()
            return
        }
        pickerList.adapter = PickerAdapter(items) { item ->
            item.tile?.let { tile ->
                when {
                    // A playlist drills in and pushes its title; a Stremio tile without a URL
                    // looks up sources; anything else plays at once and closes the picker.
                    tile.kind == "playlist" -> { pickerStack.add(tile.title); loadPlaylistTile(tile) }
                    tile.isStremio && tile.url.isBlank() -> resolveStremioAndPlay(tile)
                    else -> { playInSlot(pickerSlot, tile.title, tile.url); pickerOverlay.visibility = View.GONE; pickerStack.clear() }
                }
            }
        }
        focusFirstItem()
    }

    // Resolves a Stremio meta (type+id) to a stream URL via the user's addon
    // sources and plays it in the slot, or lists the sources when there are several.
    private fun resolveStremioAndPlay(tile: Tile) {
        pickerTitle.text = tile.title
        pickerPath.text = "Finding sources..."
        pickerPath.visibility = View.VISIBLE
        pickerLoading.visibility = View.VISIBLE
        pickerList.adapter = null
        val slot = pickerSlot
        io.execute {
            // A failed lookup counts as no sources.
            val sources = try { HomeApi.loadSources(tile.stremioType, tile.stremioId, Details.addons) } catch (e: Throwable) { emptyList() }
            main.post {
                // A closed screen, or a picker the user has backed out of (its list is no longer
                // empty) or reopened for another slot, drops the result.
                if (isFinishing || isDestroyed || pickerSlot != slot || pickerList.adapter != null) return@post
                pickerLoading.visibility = View.GONE
                if (sources.isEmpty()) { pickerPath.text = "No sources found"; return@post }
                // A stopped screen lists the one source instead of playing it unseen.
                if (sources.size == 1 && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    val s = sources[0]
                    val url = s.url + s.headers.entries.joinToString("", transform = StremioHeaderFormatter)
                    playInSlot(slot, tile.title, url)
                    pickerOverlay.visibility = View.GONE; pickerStack.clear()
                    return@post
                }
                pickerPath.text = "${sources.size} sources"
                val items = sources.map {
                    // Sources without a title are labelled by their addon.
                    PickerItem(it.title.ifEmpty { it.addon }, source = it)
                }
                pickerList.adapter = PickerAdapter(items, StremioPickerAction(this, tile))
                focusFirstItem()
            }
        }
    }

    private fun showPickerItems(title: String, cat: Category?) {
        // A null category or one without items falls back to the top-level category list.
        if (cat == null) { showPickerCategories(); return }
        if (cat.items.isNotEmpty()) showPickerTiles(title, cat.items) else showPickerCategories()
    }

    // Loads a category's linked list and offers its channels as picker tiles;
    // a single section is shown flat, several are offered as groups.
    private fun loadLinkedList(cat: Category) {
        pickerTitle.text = cat.title
        pickerPath.text = "Loading list..."
        pickerPath.visibility = View.VISIBLE
        pickerLoading.visibility = View.VISIBLE
        pickerList.adapter = null
        io.execute {
            // Each section is a title paired with its tiles; a failed load counts as empty.
            val sections = try { HomeApi.loadList(cat) } catch (e: Throwable) { emptyList() }
            val flat = sections.flatMap { it.second }
            main.post {
                pickerLoading.visibility = View.GONE
                if (flat.isEmpty()) { pickerPath.text = "No channels found"; return@post }
                // A single section skips the group level and shows its tiles directly.
                if (sections.size == 1) { showPickerTiles(cat.title, flat); return@post }
                pickerPath.text = "${sections.size} groups"
                val items = sections.map { (t, tl) -> PickerItem("$t  (${tl.size})", groupTiles = tl, groupTitle = t) }
                pickerList.adapter = PickerAdapter(items, LoadLinkedListPickerAction(this, cat))
                focusFirstItem()
            }
        }
    }

    // Fetches a playlist tile's channels and offers them as picker tiles,
    // grouped by section when there are several.
    private fun loadPlaylistTile(tile: Tile) {
        pickerTitle.text = tile.title
        pickerPath.text = "Loading channels..."
        pickerPath.visibility = View.VISIBLE
        pickerLoading.visibility = View.VISIBLE
        pickerList.adapter = null
        io.execute {
            val sections = try { HomeApi.loadPlaylist(tile.url, tile.hide) } catch (e: Throwable) { emptyList() }
            // Channels marked as lists become playlist tiles, so they can be opened again as
            // nested playlists.
            val flat = sections.flatMap { section ->
                section.channels.map { ch ->
                    Tile(kind = if (ch.list) "playlist" else "live",
                        title = ch.name, image = ch.logo, description = ch.info, url = ch.url)
                }
            }
            main.post {
                pickerLoading.visibility = View.GONE
                if (flat.isEmpty()) { pickerPath.text = "No channels found"; return@post }
                if (sections.size == 1) { showPickerTiles(tile.title, flat); return@post }
                pickerPath.text = "${sections.size} groups"
                val items = sections.map { section ->
                    val tl = section.channels.map { ch ->
                        Tile(kind = if (ch.list) "playlist" else "live",
                            title = ch.name, image = ch.logo, description = ch.info, url = ch.url)
                    }
                    PickerItem("${section.title}  (${tl.size})", groupTiles = tl, groupTitle = section.title)
                }
                pickerList.adapter = PickerAdapter(items, LoadPlaylistTilePickerAction(this, tile))
                focusFirstItem()
            }
        }
    }

    /**
     * Loads the category's catalogs on the io pool and shows them as one flat tile list, without
     * section groups.
     */
    private fun loadStremio(cat: Category) {
        pickerTitle.text = cat.title
        pickerPath.text = "Loading catalog..."
        pickerPath.visibility = View.VISIBLE
        pickerLoading.visibility = View.VISIBLE
        pickerList.adapter = null
        io.execute {
            val sections = try { HomeApi.loadCatalogs(cat) } catch (e: Throwable) { emptyList() }
            // Keeps tiles that can be played directly or that need a Stremio source lookup.
            val tiles = sections.flatMap { it.second }.filter { it.url.isNotBlank() || it.isStremio }
            main.post {
                pickerLoading.visibility = View.GONE
                if (tiles.isEmpty()) { pickerPath.text = "No playable items found"; return@post }
                showPickerTiles(cat.title, tiles)
            }
        }
    }

    /**
     * Posting waits for the RecyclerView to lay out its children. If none exist yet, one more try
     * is made after 200 ms.
     */
    private fun focusFirstItem() {
        pickerList.post {
            val first = pickerList.getChildAt(0)
            if (first != null) first.requestFocus() else pickerList.postDelayed({ pickerList.getChildAt(0)?.requestFocus() }, 200)
        }
    }

    /**
     * Exactly one of category, tile, groupTiles or source is set per item, and each click handler
     * acts only on the field it expects.
     */
    data class PickerItem(val label: String, val category: Category? = null, val tile: Tile? = null, val groupTiles: List<Tile>? = null, val groupTitle: String? = null, val source: Source? = null)

    /**
     * Plain text rows for every picker level; each level swaps in a new adapter with its own click
     * action.
     */
    private inner class PickerAdapter(
        private val items: List<PickerItem>,
        private val onClick: (PickerItem) -> Unit
    ) : RecyclerView.Adapter<PickerAdapter.VH>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // The row is built in code and given android.R.id.text1, so the VH lookup below finds
            // it.
            val tv = TextView(parent.context).apply {
                id = android.R.id.text1
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                textSize = 15f
                setTextColor(Color.WHITE)
                // Rows must be focusable for D-pad navigation on TV; touch mode focus keeps
                // focusFirstItem working on phones too.
                isFocusable = true
                isFocusableInTouchMode = true
                background = GradientDrawable().apply { cornerRadius = dp(6).toFloat(); setColor(Color.TRANSPARENT) }
            }
            return VH(tv)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.text.text = item.label
            holder.text.setOnClickListener { onClick(item) }
            holder.text.setOnFocusChangeListener { v, hasFocus ->
                (v.background as? GradientDrawable)?.setColor(if (hasFocus) Color.parseColor("#333333") else Color.TRANSPARENT)
            }
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val text: TextView = v.findViewById(android.R.id.text1)
        }
    }

    // Helpers
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Draws edge to edge and hides the status and navigation bars; a swipe shows them briefly, and
     * they hide again on their own.
     */
    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).run {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    companion object {
        /**
         * Intent extra key for the accent color as an int.
         */
        const val EXTRA_ACCENT = "accent"
    }
}
