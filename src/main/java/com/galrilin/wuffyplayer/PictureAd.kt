/*
 * Shows a full-screen, non-cancelable dialog with an image loaded by Coil and a corner label that
 * counts down until the viewer may close it. show builds the views and starts the load. A
 * successful load calls started, which records the start time, begins a once-a-second countdown
 * and schedules an automatic close after seconds. A load error, or no successful load within
 * WAIT_MS, closes at once. Every path ends in close, which acts only once, cancels pending timers
 * and then calls then.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * A full-screen picture ad with a countdown before it can be dismissed;
 * [then] runs once the ad is closed.
 */
class PictureAd(
    private val activity: Activity,
    private val url: String,
    private val seconds: Int,
    private val closeAfter: Int,
    private val then: () -> Unit,
) {

    private val main = Handler(Looper.getMainLooper())
    private val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    private val label = TextView(activity)
    /**
     * Zero means the image has not loaded yet; the timeout, started and canClose all test it.
     */
    private var shownAt = 0L
    /**
     * Set by the first close so the dismissal, hold release and then happen once, even if error,
     * timeout, auto-close and a key press all fire.
     */
    private var done = false

    fun show() {
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
        val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        root.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        label.setTextColor(Color.WHITE)
        label.textSize = 14f
        label.setBackgroundColor(0x99000000.toInt())
        label.setPadding(dp(14), dp(7), dp(14), dp(7))
        label.text = activity.getString(R.string.ad_label)
        root.addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
            .apply { setMargins(0, dp(24), dp(28), 0) })

        root.setOnClickListener { if (canClose()) close() }
        dialog.setContentView(root)
        dialog.setCancelable(false)
        // Returns true for every key so nothing else reacts to it; only a key-up of back, center
        // or enter closes, and only once canClose allows it.
        dialog.setOnKeyListener { _, key, event ->
            if (event.action == KeyEvent.ACTION_UP && key in CLOSE_KEYS && canClose()) close()
            true
        }
        // When the host is a PlayerActivity, hold(true) is called here, and close later calls
        // hold(false).
        dialog.show()
        (activity as? PlayerActivity)?.hold(true)

        val loader: ImageLoader = Coil.imageLoader(image.context)
        val request = ImageRequest.Builder(image.context)
            .data(url)
            .target(image)
            .apply { listener(object : ImageRequest.Listener {
                override fun onError(request: ImageRequest, result: ErrorResult) { close() }
                override fun onStart(request: ImageRequest) {}
                override fun onCancel(request: ImageRequest) {}
                override fun onSuccess(request: ImageRequest, result: SuccessResult) { started() }
            }) }
            .build()
        loader.enqueue(request)

        // If the image never loads, close the ad and carry on.
        main.postDelayed({ if (shownAt == 0L) close() }, WAIT_MS)
    }

    private fun started() {
        // Ignores a success that arrives after close, or a second success, so the timers are never
        // scheduled twice.
        if (done || shownAt != 0L) return
        shownAt = System.currentTimeMillis()
        tick()
        main.postDelayed({ close() }, seconds * 1000L)
    }

    private fun tick() {
        if (done) return
        // Whole seconds elapsed, truncated: with closeAfter 5, at 3.4 s waited is 3 and the label
        // shows 2; from 5 s on it shows the close hint and stops rescheduling.
        val waited = ((System.currentTimeMillis() - shownAt) / 1000).toInt()
        val left = closeAfter - waited
        if (left > 0) {
            label.text = activity.getString(R.string.ad_wait, left)
            main.postDelayed({ tick() }, 1000L)
        } else {
            label.setText(if (Screen.isTv(activity)) R.string.ad_close_tv else R.string.ad_close_touch)
        }
    }

    private fun canClose(): Boolean = shownAt != 0L &&
        System.currentTimeMillis() - shownAt >= closeAfter * 1000L

    private fun close() {
        if (done) return
        done = true
        // Clears the pending tick, auto-close and timeout callbacks; the handler belongs to this
        // ad alone, so nothing else is cancelled.
        main.removeCallbacksAndMessages(null)
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Skipped when the activity is finishing or destroyed, and any exception from dismiss
            // is swallowed so then still runs.
            runCatching { dialog.dismiss() }
        }
        (activity as? PlayerActivity)?.hold(false)
        then()
    }

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    companion object {
        // How long to wait for the image before giving up on the ad.
        private const val WAIT_MS = 6000L
        private val CLOSE_KEYS = setOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER)
    }
}
