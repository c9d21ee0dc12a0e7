/*
 * Gates restricted content behind a PIN by combining server-delivered parental data with local
 * overrides kept in a private SharedPreferences file. configure must run first: it copies the
 * server's default flag and PIN hash and builds item-to-category and URL-to-category lookup maps.
 * The lock checks (catLocked, tileLocked, groupLocked) all start from active, which requires the
 * feature enabled, a PIN present and open false. The guard methods route through pinDialog, whose
 * check callback returns an error string to keep the dialog up or null to close it. Every state
 * change bumps version so locked content can re-render.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.security.MessageDigest

/**
 * Parental mode: a PIN gate over restricted content. The server marks
 * which categories and items are locked; local settings can free or
 * additionally lock categories on top of that list.
 *
 * The PIN is stored as a hash; the server may deliver a default hash,
 * the local one takes precedence.
 */
object Parental {
    /**
     * Minimum PIN length, enforced by valid and passed as the format argument of the pin_rule
     * message.
     */
    const val MIN_DIGITS = 4

    // Server-provided panel state (enabled default, PIN hash, locked categories)
    // and the item/URL maps used to match server flags locally.
    @Volatile private var panelOn   = false
    /**
     * Server PIN hash; pinOk compares it as a plain string, so it only matches if produced with
     * the same prefixed SHA-256 lowercase-hex scheme as hash.
     */
    @Volatile private var panelPin  = ""
    @Volatile private var panelCats = emptySet<Int>()
    @Volatile private var lockedItems = emptySet<Int>()
    @Volatile private var lockedUrls  = emptySet<String>()
    @Volatile private var itemCat     = emptyMap<Int, Int>()
    @Volatile private var urlCat      = emptyMap<String, Int>()
    @Volatile var sections: List<Pair<Int, String>> = emptyList()
        private set

    /**
     * Rebuilds every server-derived field from one Home; each field is replaced whole rather than
     * merged.
     */
    fun configure(home: Home) {
        panelOn = home.app.parentalOn
        panelPin = home.app.parentalPin
        panelCats = home.categories.filter { it.parental }.map { it.id }.toSet()

        // Pairs each tile with its category id; menu tiles get 0, so the two category maps below
        // skip them while the locked sets still include them.
        val all = home.categories.flatMap { c -> c.items.map { c.id to it } } +
                  home.menu.mapNotNull { it.tile }.map { 0 to it }
        lockedItems = all.filter { (_, t) -> t.parental }.mapNotNull { it.second.itemId }.filter { it > 0 }.toSet()
        lockedUrls  = all.filter { (_, t) -> t.parental && !t.url.isNullOrBlank() }.mapNotNull { it.second.url }.toSet()
        // Only positive item ids are kept; if an item appears in several categories, toMap keeps
        // the last pairing.
        itemCat = all.filter { (c, _) -> c > 0 }.mapNotNull { (c, t) -> t.itemId.takeIf { it > 0 }?.let { it to c } }.toMap()
        urlCat  = all.filter { (c, _) -> c > 0 }.mapNotNull { (c, t) -> t.url.takeIf { it.isNotBlank() }?.let { it to c } }.toMap()
        // Label is icon and title joined by a space, dropping blank parts; e.g. blank icon and
        // title "Kids" gives "Kids".
        sections = home.categories.map { c -> c.id to listOf(c.icon, c.title).filter { it.isNotBlank() }.joinToString(" ") }
    }

    /** Re-lock for a new opening. */
    fun newOpening() { open = false }

    /**
     * A locally stored "on" wins once written, even if false; until then the server default
     * applies.
     */
    fun enabled(c: Context): Boolean {
        val p = prefs(c)
        return if (p.contains("on")) p.getBoolean("on", false) else panelOn
    }
    fun setEnabled(c: Context, on: Boolean) { prefs(c).edit().putBoolean("on", on).apply(); version++ }

    /**
     * Local hash overrides the server one; after reset this falls back to panelPin again.
     */
    private fun pin(c: Context): String = prefs(c).getString("pin", null) ?: panelPin
    fun hasPin(c: Context): Boolean = pin(c).isNotBlank()
    fun setPin(c: Context, digits: String) { prefs(c).edit().putString("pin", hash(digits)).apply(); version++ }
    /**
     * Empty input is rejected before hashing so it can never match.
     */
    fun pinOk(c: Context, typed: String): Boolean =
        typed.isNotEmpty() && hash(typed) == pin(c)

    // While open, the guards stand down; every change bumps the version.
    @Volatile var open = false
        /**
         * Any assignment, even to the same value, increments version.
         */
        private set(v) { field = v; version++ }
    /** Bumped whenever locked content must re-render. */
    @Volatile var version = 0
        private set

    /** The feature has teeth: enabled, PIN set, not opened. */
    fun active(c: Context) = !open && enabled(c) && hasPin(c)

    /** Server-marked categories, minus the locally freed ones,
     *  plus the locally locked ones. */
    fun lockedCats(c: Context): Set<Int> {
        val p = prefs(c)
        // Stored ids are strings; entries that do not parse as Int are dropped.
        val freed = p.getStringSet("freed", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()
        val locked = p.getStringSet("locked", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()
        // E.g. server {1,2}, freed {2}, locked {5} gives {1,5}.
        return (panelCats - freed) + locked
    }
    /** Record a category's lock toggle relative to the server list:
     *  server-locked ones get freed, others get locked locally. */
    fun setCatLocked(c: Context, id: Int, locked: Boolean) {
        val p = prefs(c)
        // Copies are required because a set returned by getStringSet must not be modified in
        // place.
        val freed = p.getStringSet("freed", emptySet())!!.toMutableSet()
        val loc = p.getStringSet("locked", emptySet())!!.toMutableSet()
        // Clearing both first keeps an id in at most one set, so only deviations from the server
        // list are stored: freeing server category 2 stores it in freed, and relocking it removes
        // that entry without adding one.
        freed.remove(id.toString()); loc.remove(id.toString())
        if (locked && id !in panelCats) loc.add(id.toString())
        if (!locked && id in panelCats) freed.add(id.toString())
        p.edit().putStringSet("freed", freed).putStringSet("locked", loc).apply()
        version++
    }
    /** Forget all local parental settings (toggles, PIN, enabled flag). */
    fun reset(c: Context) { prefs(c).edit().clear().apply(); version++ }

    fun catLocked(c: Context, id: Int) = active(c) && id in lockedCats(c)

    /**
     * Checks run cheapest first: the tile's own flag, its item id, its URL, and finally its
     * category, which applies local freed and locked toggles.
     */
    fun tileLocked(c: Context, t: Tile): Boolean {
        if (!active(c)) return false
        if (t.parental) return true
        if (t.itemId > 0 && t.itemId in lockedItems) return true
        if (!t.url.isNullOrBlank() && t.url in lockedUrls) return true
        // The item-id lookup takes priority; the URL map is consulted when the id is not positive
        // or has no entry.
        val cat = (if (t.itemId > 0) itemCat[t.itemId] else null) ?: urlCat[t.url]
        return cat != null && cat in lockedCats(c)
    }

    /** While armed, true when the cleaned group matches one of the
     *  given groups, ignoring case. */
    fun groupLocked(c: Context, groups: Set<String>, group: String): Boolean {
        // Only the passed group goes through HomeApi.cleanGroup; the set entries are just
        // lowercased before comparing.
        if (groups.isEmpty() || !active(c)) return false
        val g = HomeApi.cleanGroup(group).lowercase()
        return groups.any { it.lowercase() == g }
    }

    /** Guard a navigation. No teeth → run straight through;
     *  otherwise ask for the PIN first. */
    fun ask(a: Activity, accent: Int, then: () -> Unit) {
        // With no PIN, the feature disabled or open set, the action runs at once with no dialog.
        if (!active(a)) { then(); return }
        pinDialog(a, accent, a.getString(R.string.pin_enter), null) { entered ->
            when {
                // Returning the message keeps the dialog open; then runs only on a correct PIN,
                // before the dialog dismisses.
                !pinOk(a, entered) -> a.getString(R.string.pin_wrong)
                else -> { open = true; then(); null }
            }
        }
    }
    /** Re-arm now. */
    fun lockNow() { open = false }

    /**
     * Guard entry into the settings UI. Prompts only when a PIN is set,
     * regardless of whether the feature is enabled.
     */
    fun askForSettings(a: Activity, accent: Int, then: () -> Unit) {
        // Ignores the enabled flag so settings stay protected while the feature is switched off;
        // with no PIN anyone can enter.
        if (!open && hasPin(a))
            pinDialog(a, accent, a.getString(R.string.pin_enter_settings), null) { entered ->
                when {
                    !pinOk(a, entered) -> a.getString(R.string.pin_wrong)
                    else -> { then(); null }
                }
            }
        else then()
    }
    /**
     * pinDialog joins the two fields with a newline, so the split recovers both; a missing second
     * part becomes "" and fails the match.
     */
    fun changePin(a: Activity, accent: Int, done: () -> Unit) =
        pinDialog(a, accent, a.getString(R.string.pin_new),
                  a.getString(R.string.pin_again)) { entered ->
            val (first, second) = entered.split('\n', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when {
                // The format check runs before comparison, so a short or non-digit PIN reports the
                // rule even if both entries agree.
                !valid(first) -> a.getString(R.string.pin_rule, MIN_DIGITS)
                first != second -> a.getString(R.string.pin_mismatch)
                else -> { setPin(a, first); done(); null }
            }
        }

    /**
     * Accepts only ASCII digits; "12a4" and "123" both fail.
     */
    fun valid(pin: String) = pin.length >= MIN_DIGITS && pin.all { it in '0'..'9' }

    // A masked digits field (plus a repeat field when a label is given,
    // joined to the first entry by a newline). OK and the IME action run
    // the check; the dialog closes only when it returns null, otherwise
    // the error is shown inline and the fields are cleared.
    private fun pinDialog(
        a: Activity, accent: Int, title: String, repeatLabel: String?,
        check: (String) -> String?,
    ) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the request is
        // dropped and the callback never runs.
        if (a.isFinishing || a.isDestroyed) return
        val field = a.pinBox(accent).apply { hint = "••••" }
        val repeat = if (repeatLabel != null) a.pinBox(accent).apply { hint = "••••" } else null
        val err = TextView(a).apply {
            setTextColor(Color.parseColor("#FF8A80")); textSize = 14f
            setPadding(0, a.dp(8), 0, 0)
        }
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(24), a.dp(8), a.dp(24), 0)
            addView(field, LinearLayout.LayoutParams(a.dp(260), LinearLayout.LayoutParams.WRAP_CONTENT))
            if (repeat != null) {
                addView(TextView(a).apply {
                    text = repeatLabel
                    setTextColor(Color.parseColor("#D5DCE8"))
                    setPadding(0, a.dp(14), 0, a.dp(6))
                })
                addView(repeat, LinearLayout.LayoutParams(a.dp(260), LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            addView(err)
        }
        val dlg = AlertDialog.Builder(a).setTitle(title).setView(col)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null).create()
        // Clears both fields on error so the user retypes from the first.
        fun submit() {
            val msg = check(field.text.toString() +
                if (repeat != null) "\n" + repeat.text else "")
            if (msg == null) dlg.dismiss() else {
                err.text = msg
                field.setText(""); repeat?.setText(""); field.requestFocus()
            }
        }
        // The IME action on the first field moves to the repeat field when there is one; returning
        // true consumes the event.
        field.setOnEditorActionListener { _, _, _ ->
            if (repeat != null) repeat.requestFocus() else submit(); true
        }
        repeat?.setOnEditorActionListener { _, _, _ -> submit(); true }
        dlg.setOnShowListener {
            // Replacing the click listener after show stops AlertDialog's automatic dismiss,
            // letting an error keep the dialog open.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
            field.requestFocus()
        }
        // Requests the soft keyboard as soon as the dialog appears.
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dlg.show()
    }
    /**
     * Truncates toward zero; at density 1.5, 7 gives 10.
     */
    private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun Activity.pinBox(accent: Int) = EditText(this).apply {
        // Numeric keypad with masked characters.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Keeps the IME from taking over the screen with its own extracted text field.
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        textSize = 22f; gravity = Gravity.CENTER; letterSpacing = 0.3f
        setTextColor(Color.WHITE)
        setHintTextColor(Color.parseColor("#7A8599"))
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#0B1220")); cornerRadius = dp(10).toFloat()
            setStroke(dp(2), accent)
        }
    }

    /**
     * Salts with a fixed prefix and encodes each digest byte as two lowercase hex digits, giving
     * 64 characters.
     */
    private fun hash(pin: String): String = MessageDigest.getInstance("SHA-256")
        .digest("wuffy-pin:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun prefs(c: Context) = c.getSharedPreferences("parental", Context.MODE_PRIVATE)
}
