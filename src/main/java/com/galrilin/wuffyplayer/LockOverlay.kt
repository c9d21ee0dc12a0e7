/*
 * Builds a full-screen password overlay over parent, from the colours, images and lock settings in
 * app. show builds the views, adds them to parent, focuses the field and opens the keyboard. The
 * Done/Enter key or the OK button calls submit, which runs check on a separate thread. True closes
 * the overlay and passes the remember choice to done. False shows a wrong-password message. Null
 * or an exception shows an offline message. The working flag blocks further submits until the
 * check returns.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

// Password screen over the app: a small dialog in the middle
// over a dimmed background.
class LockOverlay(
    private val activity: Activity,
    private val parent: FrameLayout,
    private val app: AppInfo,
    private val check: (String) -> Boolean?,
    private val done: (Boolean) -> Unit
) {
    /**
     * Assigned only in show, so calling remove before show throws for an uninitialised property.
     */
    private lateinit var root: FrameLayout
    private lateinit var input: EditText
    private lateinit var error: TextView
    private lateinit var busy: ProgressBar
    /**
     * Stays null when app.lockRemember is false; submit then derives the remember choice from the
     * lock mode.
     */
    private var keep: CheckBox? = null
    /**
     * Set and cleared only on the UI thread, in submit and in its runOnUiThread block.
     */
    private var working = false

    private val c get() = activity

    fun show() {
        root = FrameLayout(c).apply {
            setBackgroundColor(app.bgColor)
            // A clickable root consumes touches, so the views beneath the overlay do not receive
            // them.
            isClickable = true
            isFocusable = false
        }
        // Background image and dim layer are added only when a background is set.
        if (app.background.isNotBlank()) {
            root.addView(ImageView(c).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                Coil.imageLoader(context)
                    .enqueue(ImageRequest.Builder(context).data(app.background).target(this).build())
            }, match())
            root.addView(View(c).apply {
                setBackgroundColor(Color.BLACK)
                // backgroundDim is a percentage: 60 gives a black layer with alpha 0.6.
                alpha = app.backgroundDim / 100f
            }, match())
        }

        val panel = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(36), dp(30), dp(36), dp(28))
            background = GradientDrawable().apply {
                // Alpha 235 of 255 keeps the panel nearly opaque over the background.
                setColor(Color.argb(235, 21, 28, 42))
                cornerRadius = dp(18).toFloat()
            }
        }
        if (app.logo.isNotBlank()) {
            panel.addView(ImageView(c).apply {
                adjustViewBounds = true
                Coil.imageLoader(context)
                    .enqueue(ImageRequest.Builder(context).data(app.logo).target(this).build())
            }, LinearLayout.LayoutParams(WRAP, dp(56)).apply { bottomMargin = dp(10) })
        }
        panel.addView(TextView(c).apply {
            text = app.name
            textSize = 26f
            setTextColor(app.accent)
            setTypeface(typeface, Typeface.BOLD)
        })
        panel.addView(TextView(c).apply {
            setText(R.string.lock_title)
            textSize = 16f
            setTextColor(Color.parseColor("#D5DCE8"))
            setPadding(0, dp(8), 0, dp(16))
        })

        input = EditText(c).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setSingleLine()
            transformationMethod = PasswordTransformationMethod.getInstance()
            textSize = 20f
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#7A8599"))
            setHint(R.string.lock_hint)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = box(false)
            onFocusChangeListener = View.OnFocusChangeListener { v, focused ->
                // The frame shows the focus.
                v.background = box(focused)
            }
            // Returning true consumes the action. A repeat call while a check is running returns
            // early in submit because working is set.
            setOnEditorActionListener { _, action, event ->
                if (action == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                ) { submit(); true } else false
            }
        }
        panel.addView(input, LinearLayout.LayoutParams(dp(340), WRAP))

        error = TextView(c).apply {
            setTextColor(Color.parseColor("#FF8A80"))
            textSize = 14f
            setPadding(0, dp(8), 0, 0)
            visibility = View.GONE
        }
        panel.addView(error)

        if (app.lockRemember) {
            val box = CheckBox(c).apply {
                setText(R.string.lock_keep)
                textSize = 16f
                setTextColor(Color.parseColor("#D5DCE8"))
                buttonTintList = ColorStateList.valueOf(app.accent)
                // Pre-ticked only in "once" mode.
                isChecked = app.lock == "once"
                setPadding(dp(8), dp(6), dp(12), dp(6))
                onFocusChangeListener = View.OnFocusChangeListener { v, focused ->
                    v.background = if (!focused) null else GradientDrawable().apply {
                        setStroke(dp(2), app.accent)
                        cornerRadius = dp(8).toFloat()
                    }
                }
            }
            panel.addView(box, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(12) })
            keep = box
        }

        val row = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL }
        busy = ProgressBar(c).apply { visibility = View.GONE }
        row.addView(busy, LinearLayout.LayoutParams(dp(28), dp(28)).apply { rightMargin = dp(12) })
        row.addView(Button(c).apply {
            text = c.getString(android.R.string.ok)
            setTextColor(Color.BLACK)
            setPadding(dp(40), 0, dp(40), 0)
            background = GradientDrawable().apply {
                setColor(app.accent)
                cornerRadius = dp(22).toFloat()
            }
            onFocusChangeListener = View.OnFocusChangeListener { v, focused ->
                v.scaleX = if (focused) 1.08f else 1f
                // Y copies X so the button scales evenly.
                v.scaleY = v.scaleX
            }
            setOnClickListener { submit() }
        }, LinearLayout.LayoutParams(WRAP, dp(46)))
        panel.addView(row, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(18) })

        root.addView(panel, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        parent.addView(root, match())
        // Focus goes to the field so key input lands there first.
        input.requestFocus()
        // Open the keyboard after a short delay.
        input.postDelayed({ keyboard(true) }, 300)
    }

    fun remove() {
        // The keyboard is hidden through input's window token, so this runs before root is
        // detached.
        keyboard(false)
        parent.removeView(root)
    }

    private fun submit() {
        val pw = input.text.toString()
        // An empty field or a check already in progress makes the call do nothing.
        if (working || pw.isEmpty()) return
        working = true
        busy.visibility = View.VISIBLE
        error.visibility = View.GONE
        keyboard(false)
        // check runs off the UI thread, where it may block. runCatching turns an exception into
        // null, so a failure shows the offline message.
        Thread {
            val ok = runCatching { check(pw) }.getOrNull()
            activity.runOnUiThread {
                // Cleared before the lifecycle check, so the flag is reset even when the UI is no
                // longer updated.
                working = false
                // Skips all view changes once the activity is finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                busy.visibility = View.GONE
                if (ok == true) {
                    // The overlay is removed before done runs, so done sees it already gone.
                    remove()
                    // Without the box, remember unless the lock asks every time.
                    val remember = keep?.isChecked ?: (app.lock != "every")
                    done(remember)
                } else {
                    // Null means the check could not be made (offline); false means the password
                    // was rejected.
                    error.setText(if (ok == null) R.string.lock_offline else R.string.lock_wrong)
                    error.visibility = View.VISIBLE
                    // The field is cleared and refocused for another try.
                    input.setText("")
                    input.requestFocus()
                }
            }
        }.start()
    }

    private fun keyboard(on: Boolean) {
        val m = c.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (on) m.showSoftInput(input, 0) else m.hideSoftInputFromWindow(input.windowToken, 0)
    }

    /**
     * Field background: dark fill with a border in the accent colour when focused and a grey
     * border otherwise.
     */
    private fun box(focused: Boolean) = GradientDrawable().apply {
        setColor(Color.parseColor("#0B1220"))
        cornerRadius = dp(10).toFloat()
        setStroke(dp(2), if (focused) app.accent else Color.parseColor("#2A3446"))
    }

    private fun match() = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    /**
     * Converts dp to pixels: at density 2.0, dp(36) is 72; the fraction is truncated, so 1.5 × 9
     * gives 13.
     */
    private fun dp(v: Int) = (v * c.resources.displayMetrics.density).toInt()
}
