/*
 * Builds the parental controls screen entirely in code and rebuilds it after every action.
 * onCreate reads optional accent and background colors from the intent, sets up a scrolling
 * vertical column and calls draw. draw clears the column and adds headings, an on/off and
 * change-PIN row, one button per entry of Parental.sections, an optional lock-now button and a
 * reset button. Each button runs its action against Parental, records its own tag and calls draw
 * again, so labels reflect the state Parental reports afterwards and focus returns to the pressed
 * button.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

/**
 * Parental controls screen: switch the gate on or off, change the PIN,
 * lock individual sections and reset everything.
 */
class ParentalActivity : AppCompatActivity() {

    /**
     * Fallback accent used when the intent carries no EXTRA_ACCENT; it tints the title and every
     * button.
     */
    private var accent = Color.parseColor("#00E5FF")
    private lateinit var root: ScrollView
    /**
     * Both are assigned in onCreate before the first draw; body is the only child of root and is
     * emptied and refilled on each draw.
     */
    private lateinit var body: LinearLayout
    /**
     * Tag of the last clicked button; it stays null until the first click, so the first draw
     * focuses the on/off button.
     */
    private var focusTag: String? = null

    companion object {
        const val EXTRA_ACCENT = "accent"
        const val EXTRA_BACKGROUND = "background"
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accent = intent.getIntExtra(EXTRA_ACCENT, accent)
        root = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(intent.getIntExtra(EXTRA_BACKGROUND, Color.parseColor("#0B0B10")))
        }
        body = settingsBody(this, root)
        draw()
    }

    private fun draw() {
        // Removing every child first keeps repeated draws from stacking copies of the screen.
        body.removeAllViews()

        body.addView(text(getString(R.string.parental), 28f, accent, true)
            .apply { setPadding(dp(12), 0, 0, 0) })
        body.addView(text(getString(R.string.parental_hint), 15f, Color.parseColor("#9FB4D9"), false)
            .apply { setPadding(dp(12), dp(6), 0, dp(18)) })

        // Read once per draw and captured by the on/off lambda, so a click sets the opposite of
        // what the label shows, and the redraw that follows reads it fresh.
        val enabled = Parental.enabled(this)
        body.addView(row().apply {
            addView(button(getString(if (enabled) R.string.parental_on else R.string.parental_off), "onoff") {
                Parental.setEnabled(this@ParentalActivity, !enabled)
            })
            addView(button(getString(R.string.pin_change), "pin") {
                Parental.changePin(this@ParentalActivity, accent) {
                    Toast.makeText(this@ParentalActivity, R.string.pin_changed, Toast.LENGTH_SHORT).show()
                }
            })
        })

        // One toggle per section; locked sections show a closed padlock.
        if (Parental.sections.isNotEmpty()) {
            body.addView(text(getString(R.string.parental_sections), 18f, Color.WHITE, true)
                .apply { setPadding(dp(12), dp(22), 0, dp(4)) })
            body.addView(text(getString(R.string.parental_sections_hint), 14f,
                Color.parseColor("#9FB4D9"), false).apply { setPadding(dp(12), 0, 0, dp(8)) })
            val locked = Parental.lockedCats(this)
            Parental.sections.forEach { (catId, title) ->
                val isLocked = catId in locked
                val label = (if (isLocked) "🔒  " else "🔓  ") + title
                // The tag embeds the section id so this button can be found again for focus after
                // a redraw; unlocked sections get the dimmed style.
                body.addView(button(label, "cat:$catId", dim = !isLocked) {
                    Parental.setCatLocked(this, catId, !isLocked)
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(WRAP, dp(46)).apply {
                        topMargin = dp(8); marginStart = dp(12)
                    }
                })
            }
        }

        // While the gate is open, offer to lock it again right away.
        if (Parental.open && Parental.enabled(this)) {
            body.addView(button(getString(R.string.parental_lock_now), "locknow") { Parental.lockNow() }
                .apply {
                    layoutParams = LinearLayout.LayoutParams(WRAP, dp(48)).apply {
                        topMargin = dp(26); marginStart = dp(12)
                    }
                })
        }

        body.addView(button(getString(R.string.parental_reset), "reset") { Parental.reset(this) }
            .apply {
                layoutParams = LinearLayout.LayoutParams(WRAP, dp(48)).apply {
                    topMargin = dp(26); marginStart = dp(12)
                }
            })

        com.lanlano.streams.SettingsFix.focus(this,
            focusTag?.let { body.findViewWithTag<View>(it) } ?: body.findViewWithTag<View>("onoff"))
    }

    private fun row() = settingsRow(this)

    /**
     * Creates a focusable pill-shaped button whose click stores tag in focusTag, runs act and then
     * redraws the whole screen. After the redraw, draw focuses the new view carrying that tag, or
     * the on/off button when none does, so tags need to be unique within one draw.
     */
    private fun button(label: String, tag: String, dim: Boolean = false, act: () -> Unit) =
        pillButton(this, label, tag, accent, dim) { focusTag = tag; act(); draw() }

    private fun text(s: String, size: Float, color: Int, bold: Boolean) = settingsText(this, s, size, color, bold)

    /**
     * Converts dp to pixels by the display density and truncates; at density 2.75, dp(46) gives
     * 126.5, stored as 126 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}

/** The settings screens' column: a padded vertical body, set into root as the screen's content. */
internal fun settingsBody(a: Activity, root: ScrollView) = LinearLayout(a).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(px(a, 44), px(a, 36), px(a, 56), px(a, 110))
    root.addView(this)
    a.setContentView(root)
}

/** A settings screen's horizontal row of buttons. */
internal fun settingsRow(c: Context) = LinearLayout(c).apply {
    orientation = LinearLayout.HORIZONTAL
    setPadding(px(c, 12), px(c, 4), 0, px(c, 4))
}

internal fun settingsText(c: Context, s: String, size: Float, color: Int, bold: Boolean) = TextView(c).apply {
    text = s
    textSize = size
    setTextColor(color)
    if (bold) setTypeface(typeface, Typeface.BOLD)
}

/** The settings screens' focusable pill-shaped button in the accent; a click runs click. */
internal fun pillButton(c: Context, label: String, tag: String, accent: Int, dim: Boolean, click: () -> Unit) = TextView(c).apply {
    fun dp(v: Int) = px(c, v)
    this.tag = tag
    text = label
    textSize = 16f
    isFocusable = true
    isClickable = true
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(24), 0, dp(24), 0)
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)).apply { marginEnd = dp(14) }
    // Repaints on every focus change: a focused button is filled with the full accent,
    // otherwise with the accent at alpha 20 when dim or 51 out of 255.
    fun paint(focused: Boolean) {
        background = GradientDrawable().apply {
            cornerRadius = dp(24).toFloat()
            setColor(when {
                focused -> accent
                else -> ColorUtils.setAlphaComponent(accent, if (dim) 20 else 51)
            })
        }
        setTextColor(when {
            // Bright accents get black text for contrast; the default #00E5FF has a relative
            // luminance of about 0.63, so a focused button shows black text on it.
            focused && ColorUtils.calculateLuminance(accent) > 0.5 -> Color.BLACK
            dim -> Color.parseColor("#9FB4D9")
            else -> Color.WHITE
        })
    }
    paint(false)
    setOnFocusChangeListener { _, f -> paint(f) }
    setOnClickListener { click() }
}

/** dp to whole pixels for the settings screens' shared views, as their own dp() does. */
private fun px(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()
