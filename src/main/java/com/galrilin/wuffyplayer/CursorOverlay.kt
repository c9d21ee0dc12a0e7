/*
 * A D-pad-driven pointer laid over a full-screen ad, so a TV remote can press the ad's buttons.
 * start() puts a dot on the activity's window and takes its key events: the arrows move the dot
 * and OK taps the spot under it. stop() gives the keys back and removes the dot.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

/**
 * One overlay exists per process, since this is a singleton: its host, dot and saved callback are
 * shared state that start sets and stop clears together, so a second start must undo the first.
 */
object CursorOverlay {
    private const val SIZE = 36
    private const val STEP = 40f

    private var host: Activity? = null
    private var dot: View? = null
    private var before: Window.Callback? = null
    internal var x = 0f
        private set
    internal var y = 0f
        private set

    fun start(activity: Activity) {
        // Undoing any earlier overlay first puts back that activity's own callback; without it,
        // the new wrapper would wrap the old wrapper and the saved callback would be overwritten
        // and lost.
        stop()
        val root = activity.window.decorView as? ViewGroup ?: return
        val density = activity.resources.displayMetrics.density
        val size = (SIZE * density).toInt()
        // The dot starts at the window's centre; if the decor view has not been laid out yet,
        // width and height are 0 and the dot starts at the top-left corner.
        x = root.width / 2f; y = root.height / 2f
        val v = View(activity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Color.WHITE); setStroke((3 * density).toInt(), Color.BLACK)
            }
            elevation = 100f
        }
        root.addView(v, FrameLayout.LayoutParams(size, size))
        host = activity; dot = v
        place()
        val original = activity.window.callback
        before = original
        // Kotlin delegation forwards every other Window.Callback method to the original, so only
        // key dispatch changes while the overlay runs.
        activity.window.callback = object : Window.Callback by original {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean = key(root, event) || original.dispatchKeyEvent(event)
        }
    }

    private fun key(root: ViewGroup, e: KeyEvent): Boolean {
        val dx = when (e.keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> -STEP; KeyEvent.KEYCODE_DPAD_RIGHT -> STEP; else -> 0f }
        val dy = when (e.keyCode) { KeyEvent.KEYCODE_DPAD_UP -> -STEP; KeyEvent.KEYCODE_DPAD_DOWN -> STEP; else -> 0f }
        val ok = e.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || e.keyCode == KeyEvent.KEYCODE_ENTER
        // Keys other than the arrows and OK return false so the original callback still gets them,
        // for example Back.
        if (dx == 0f && dy == 0f && !ok) return false
        // The release of a handled key is consumed too, so the screen underneath never sees an up
        // without its down.
        if (e.action != KeyEvent.ACTION_DOWN) return true
        if (ok) { tap(root); return true }
        // The position is clamped to the window: at x = 10, LEFT gives -30, which is coerced to 0.
        x = (x + dx).coerceIn(0f, root.width.toFloat()); y = (y + dy).coerceIn(0f, root.height.toFloat())
        place()
        return true
    }

    private fun place() {
        val v = dot ?: return
        // The translation centres the dot on (x, y): with 36 dp at density 2 the dot is 72 px
        // wide, so translationX is x - 36.
        v.translationX = x - v.layoutParams.width / 2f
        v.translationY = y - v.layoutParams.height / 2f
    }

    private fun tap(root: View) {
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share the same down time t, so the pair reads as one tap at (x, y) in
            // the decor view's coordinates.
            val m = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)
            root.dispatchTouchEvent(m)
            m.recycle()
        }
    }

    fun stop() {
        val a = host ?: return
        // The saved callback goes back before the references are cleared; with no host, stop does
        // nothing.
        before?.let { a.window.callback = it }
        dot?.let { (it.parent as? ViewGroup)?.removeView(it) }
        host = null; dot = null; before = null
    }
}
