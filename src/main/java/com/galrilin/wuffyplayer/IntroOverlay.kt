/*
 * Lays a black full-screen layer over the root view, fills it with an intro picture or video, then
 * removes it and calls done. start() adds the layer and takes one of two paths. Pictures are
 * downloaded and decoded on a worker thread and posted back to the main thread. Videos play
 * through ExoPlayer from a kept file or the URL. Both paths call showing() once something is
 * visible, which starts the display timer and the skip hint, and every exit runs through finish(),
 * which the ended flag lets act only once.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// Full-screen intro laid over the root view: a picture shown for the chosen
// seconds, or a video played through. Anything going wrong just finishes it
// quietly and lets the user through.
class IntroOverlay(
    private val activity: Activity,
    private val root: ViewGroup,
    private val intro: Intro,
    private val done: () -> Unit,
) {
    /**
     * All timers and worker results go through this main-thread handler, so finish() can cancel
     * every pending one with a single removeCallbacksAndMessages(null).
     */
    private val main = Handler(Looper.getMainLooper())
    private val box = FrameLayout(activity)
    private var player: ExoPlayer? = null
    private var started = false // timers start when visible, not when queued
    /**
     * Set only by finish(); posted work checks it so nothing touches the layer after teardown.
     */
    private var ended = false

    fun start() {
        box.setBackgroundColor(Color.BLACK)
        // A clickable layer takes every tap, so views underneath get none even when the intro
        // can't be skipped.
        box.isClickable = true
        box.setOnClickListener { if (intro.skip) finish() }
        root.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Any type other than video is shown as a picture.
        if (intro.type == TYPE_VIDEO) playVideo() else showPicture()
        // Give up if nothing has started showing within the wait window.
        main.postDelayed({ if (!started) finish() }, WAIT_MS)
    }

    // ---- pictures ----

    private fun showPicture() {
        val view = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        box.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val kept = keptFile(activity, intro)
        val screen = activity.resources.displayMetrics
        // The longer screen side, e.g. 1920 on a 1080x1920 screen, is the smallest size the
        // decoded image may shrink to.
        val limit = maxOf(screen.widthPixels, screen.heightPixels)
        Thread {
            val bitmap = runCatching {
                if (kept != null && !kept.exists()) download(intro.url, kept)
                // With no kept file (an HLS-looking URL) or after a failed download there is no
                // source, so the result is null and the intro finishes.
                val src = kept?.takeIf { it.exists() }?.path ?: return@runCatching null
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(src, bounds)
                var sample = 1
                // Doubles the sample size while halving again stays at or above the limit: an 8000
                // px image with limit 1920 goes to 2 (4000), then 4 (2000), and stops at 4, giving
                // about 2000 px.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= limit) sample *= 2
                BitmapFactory.decodeFile(src, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull()
            main.post {
                // A timeout, tap or stop() may have finished the overlay while the thread worked;
                // the bitmap is then dropped.
                if (ended) return@post
                if (bitmap == null) finish()
                else {
                    view.alpha = 0f
                    view.setImageBitmap(bitmap)
                    view.animate().alpha(1f).setDuration(250).start()
                    showing()
                }
            }
        }.start()
    }

    // ---- videos: streams, or a real finished file ----

    private fun playVideo() {
        val kept = keptFile(activity, intro) // success cache applies to videos too
        val video = PlayerView(activity).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShutterBackgroundColor(Color.BLACK)
        }
        box.addView(video, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val p = ExoPlayer.Builder(activity).build().also { player = it }
        video.player = p
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // READY can repeat after rebuffering; showing() ignores every call after the
                // first.
                if (state == Player.STATE_READY) showing()
                if (state == Player.STATE_ENDED) finish()
            }
            override fun onPlayerError(error: PlaybackException) = finish()
        })
        // Kept copies play straight from disk; others stream. Every download has
        // its own temp name, so a concurrent fetch can never corrupt this one.
        p.setMediaItem(MediaItem.fromUri(
            if (kept != null && kept.exists()) Uri.fromFile(kept) else Uri.parse(intro.url)))
        p.playWhenReady = true
        p.prepare()
        // This run still streams; the background copy lets a later launch play from disk.
        if (kept != null && !kept.exists()) prefetch(activity, intro)
    }

    private fun showing() {
        if (started || ended) return
        started = true
        // The duration is measured from here — the loading wait doesn't count.
        main.postDelayed({ finish() }, intro.seconds.coerceIn(2, 60) * 1000L)
        if (!intro.skip) return
        val hint = TextView(activity).apply {
            setText(if (Screen.isTv(activity)) R.string.intro_skip_tv else R.string.intro_skip_touch)
            setTextColor(Color.WHITE)
            textSize = 14f
            // Black with alpha 0x99, about 60% opaque.
            setBackgroundColor(0x99000000.toInt())
            setPadding(dp(14), dp(7), dp(14), dp(7))
            alpha = 0f
            animate().alpha(1f).setStartDelay(1000).setDuration(300).start()
        }
        box.addView(hint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM)
            .apply { setMargins(0, 0, dp(28), dp(24)) })
    }

    // BACK / D-pad center / Enter skip a skippable intro; every key is consumed.
    fun key(e: KeyEvent): Boolean {
        // Key-downs and repeats are swallowed, so only the release acts, and only once the intro
        // is showing.
        if (e.action != KeyEvent.ACTION_UP) return true
        if (intro.skip && started && e.keyCode in setOf(
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER)) finish()
        return true
    }

    fun stop() = finish()

    fun finish() {
        if (ended) return
        ended = true
        // Cancels the wait timeout and the display timer so neither fires after this.
        main.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        // done() runs right away; the layer itself is removed only after the 300 ms fade.
        box.animate().alpha(0f).setDuration(300).withEndAction { root.removeView(box) }.start()
        done()
    }

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    companion object {
        private const val TYPE_VIDEO = "video"

        private const val WAIT_MS = 8000L // how long to wait for the intro to start showing

        // URL of the background fetch in flight, so the same link is never
        // fetched twice at once.
        private var fetching: String? = null

        // Cache file for an intro; HLS playlists are never kept.
        fun keptFile(ctx: Context, intro: Intro): File? {
            // HLS playlists get no kept file, so such videos always stream and such pictures never
            // load.
            if (intro.url.contains(".m3u8", ignoreCase = true)) return null
            // The extension is the last segment's text after its final dot, cut to 5 chars:
            // "intro.jpeg" gives "jpeg", and a name without a dot falls back to mp4 or img.
            val ext = Uri.parse(intro.url).lastPathSegment
                ?.substringAfterLast('.', "")?.take(5).orEmpty()
            val safe = ext.ifBlank { if (intro.type == TYPE_VIDEO) "mp4" else "img" }
            // The name comes from the URL's hash, so one URL always maps to the same file.
            return File(ctx.cacheDir, "intro-${Integer.toHexString(intro.url.hashCode())}.$safe")
        }

        fun prefetch(ctx: Context, intro: Intro) {
            val kept = keptFile(ctx, intro) ?: return
            // Only one URL is tracked, so this check only stops a repeat of the fetch already in
            // flight.
            if (kept.exists() || intro.url == fetching) return
            fetching = intro.url
            Thread {
                // Failures are dropped; fetching is cleared either way.
                runCatching { download(intro.url, kept) }
                fetching = null
            }.start()
        }

        private fun download(url: String, target: File) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
            }
            // A non-2xx reply writes nothing; network errors throw out to the caller's
            // runCatching.
            if (conn.responseCode !in 200..299) return
            val temp = File("${target.path}.${Thread.currentThread().id}.part")
            conn.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
            // Saving a new intro retires the old one's copies — at most one kept.
            target.parentFile?.listFiles { f ->
                f.name.startsWith("intro-") && f != target && !f.name.endsWith(".part")
            }?.forEach { it.delete() }
            if (!temp.renameTo(target)) temp.delete() // another download won the race
        }
    }
}
