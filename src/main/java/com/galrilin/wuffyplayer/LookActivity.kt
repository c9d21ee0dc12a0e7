/*
 * The look settings screen, built in code like ParentalActivity and rebuilt after every click. Its
 * field body holds one focusable header row per section, tagged "section:…", each followed by its
 * group's row: the accent, background and menu tint swatches, the picture switch, the subtitle
 * colour, box and size, and reset. A click calls the UserLook setter, redraws, and hands the
 * clicked tag's new view to SettingsFix.focus, which also wires the headers' D-pad UP and DOWN.
 */
package com.galrilin.wuffyplayer

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

/** The user's look: accent, background, menu tint, picture switch and subtitle style. */
class LookActivity : AppCompatActivity() {

    private var accent = Color.parseColor("#00E5FF")
    private var background = Color.parseColor("#0B0B10")
    private lateinit var root: ScrollView
    /** Read by SettingsFix.focus: the headers and their groups, emptied and refilled on each draw. */
    private lateinit var body: LinearLayout
    /** Tag of the last clicked view; null until the first click, when the accent header gets focus. */
    private var focusTag: String? = null

    companion object {
        const val EXTRA_ACCENT = "accent"
        const val EXTRA_BACKGROUND = "background"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accent = intent.getIntExtra(EXTRA_ACCENT, accent)
        background = intent.getIntExtra(EXTRA_BACKGROUND, background)
        root = ScrollView(this).apply { isFillViewport = true }
        body = settingsBody(this, root)
        draw()
    }

    private fun draw() {
        body.removeAllViews()
        // The screen shows the look being picked; a cleared choice falls back to the home's.
        val tint = UserLook.get(this, UserLook.ACCENT) ?: accent
        val bg = UserLook.get(this, UserLook.BACKGROUND) ?: background
        root.setBackgroundColor(bg)

        body.addView(text(getString(R.string.look), 28f, tint, true).apply { setPadding(dp(12), 0, 0, 0) })
        body.addView(text(getString(R.string.look_hint), 15f, Color.parseColor("#9FB4D9"), false)
            .apply { setPadding(dp(12), dp(6), 0, dp(10)) })

        swatches("accent", R.string.look_accent, UserLook.ACCENTS, tint, tint) { UserLook.set(this, UserLook.ACCENT, it) }
        swatches("background", R.string.look_background, UserLook.BACKGROUNDS, bg, tint) {
            UserLook.set(this, UserLook.BACKGROUND, it)
        }
        swatches("menu", R.string.look_menu, UserLook.MENUS, UserLook.get(this, UserLook.MENU), tint) {
            UserLook.set(this, UserLook.MENU, it)
        }
        val on = UserLook.picture(this)
        header("picture", R.string.look_picture, tint)
        body.addView(row().apply {
            addView(button(getString(if (on) R.string.look_picture_on else R.string.look_picture_off), "picture", tint) {
                UserLook.setPicture(this@LookActivity, !on)
            })
        })
        swatches("sub_color", R.string.look_sub_color, UserLook.SUB_COLORS, UserLook.subColor(this), tint) {
            UserLook.setSubColor(this, it)
        }
        swatches("sub_bg", R.string.look_sub_bg, UserLook.SUB_BGS, UserLook.subBg(this), tint) { UserLook.setSubBg(this, it) }
        val size = UserLook.subSize(this)
        header("sub_size", R.string.look_sub_size, tint)
        body.addView(row().apply {
            UserLook.SUB_SIZES.forEach { s ->
                addView(button(if (s == size) "✓  $s" else s, "sub_size:$s", tint, dim = s != size) {
                    UserLook.setSubSize(this@LookActivity, s)
                })
            }
        })
        header("reset", R.string.look_reset, tint)
        body.addView(row().apply {
            addView(button(getString(R.string.look_reset_button), "reset:button", tint) { UserLook.reset(this@LookActivity) })
        })

        com.lanlano.streams.SettingsFix.focus(this,
            focusTag?.let { body.findViewWithTag<View>(it) } ?: body.findViewWithTag<View>("section:accent"))
    }

    /** A section: its focusable header row, then one swatch a palette colour, the current one marked. */
    private fun swatches(name: String, title: Int, palette: List<String>, current: Int?, tint: Int, pick: (Int) -> Unit) {
        header(name, title, tint)
        val line = row()
        palette.forEach { hex ->
            val color = UserLook.parse(hex)
            line.addView(swatch(color, color == current, "$name:$hex", tint) { pick(color) })
        }
        body.addView(HorizontalScrollView(this).apply { isFocusable = false; addView(line) })
    }

    private fun header(name: String, title: Int, tint: Int) {
        body.addView(text(getString(title), 18f, Color.WHITE, true).apply {
            tag = "section:$name"
            isFocusable = true
            setPadding(dp(12), dp(18), dp(12), dp(4))
            setOnFocusChangeListener { _, f -> setTextColor(if (f) tint else Color.WHITE) }
        })
    }

    private fun row() = settingsRow(this)

    /** A round swatch of one colour; the chosen one is ringed in white with a tick, the focused one in the accent. */
    private fun swatch(color: Int, chosen: Boolean, tag: String, tint: Int, act: () -> Unit) = TextView(this).apply {
        this.tag = tag
        text = if (chosen) "✓" else ""
        textSize = 18f
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        // Over a see-through swatch the tick reads against the screen's dark background.
        setTextColor(if (Color.alpha(color) > 128 && ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE)
        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(10) }
        fun paint(focused: Boolean) {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
                when {
                    focused -> setStroke(dp(4), tint)
                    chosen -> setStroke(dp(3), Color.WHITE)
                    else -> setStroke(dp(1), Color.parseColor("#5A6B8C"))
                }
            }
        }
        paint(false)
        setOnFocusChangeListener { _, f -> paint(f) }
        setOnClickListener { focusTag = tag; act(); draw() }
    }

    /** ParentalActivity's pill button. */
    private fun button(label: String, tag: String, tint: Int, dim: Boolean = false, act: () -> Unit) =
        pillButton(this, label, tag, tint, dim) { focusTag = tag; act(); draw() }

    private fun text(s: String, size: Float, color: Int, bold: Boolean) = settingsText(this, s, size, color, bold)

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
