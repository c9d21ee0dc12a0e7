/*
 * Stores the user's look choices in a private SharedPreferences file named "look" and lays them
 * over an AppInfo. Each setter writes through apply() and then increments version, so a caller can
 * compare version to notice that something changed. get returns null for an absent key, and apply
 * relies on that to fall back to the app's own value. Subtitle color, box and size have their own
 * accessors with fixed defaults rather than null.
 */
package com.galrilin.wuffyplayer

import android.content.Context
import android.graphics.Color

/**
 * The user's global look: the three colors that paint the app (accent,
 * background, menu tint), the picture on/off switch, the menu style and the
 * subtitle styling. Colors are stored as color ints; null = not set.
 *
 * [apply] lays these over an [AppInfo]. Changing a value bumps [version].
 */
object UserLook {
    /**
     * These constants are the SharedPreferences keys themselves; ACCENT, BACKGROUND and MENU go
     * through get/set, while the subtitle keys are only read and written by their own accessors.
     */
    const val ACCENT = "accent"     // int | null
    const val BACKGROUND = "background" // int | null — app background tint
    const val MENU = "menu"         // int | null — menu/card surface tint
    const val SUB_COLOR = "sub_color"   // int, subtitle text color (default white)
    const val SUB_BG = "sub_bg"         // int, subtitle background box (default translucent black)
    const val SUB_SIZE = "sub_size"     // string: small | medium | large | xlarge (default medium)

    /** Bumped on every change. */
    var version = 0
        /**
         * Held only in memory, so it starts at 0 in every process and counts changes made since
         * then, not the saved state.
         */
        private set

    /** Accent palette. */
    val ACCENTS = listOf(
        "#00E5FF", "#2979FF", "#7C4DFF", "#E040FB",
        "#FF4081", "#FF5252", "#FF9100", "#FFD600",
        "#00E676", "#1DE9B6", "#FFFFFF",
    )

    /** Background palette — all dark. */
    val BACKGROUNDS = listOf(
        "#0B0B10",
        "#000000", "#0D1B2A", "#101828", "#1A1033",
        "#0F2318", "#2A0F12", "#1E1E1E", "#24180B",
    )

    /** Menu tint palette (menu/card surface) — dark tones. */
    val MENUS = listOf(
        "#0F141E", "#000000", "#14233A", "#16213E",
        "#1F1235", "#102A1C", "#33141A", "#2A2A2A", "#2E2010",
    )

    // ── Subtitle styling ─────────
    /** Text color choices. */
    val SUB_COLORS = listOf("#FFFFFF", "#FFFF00", "#00FFFF", "#00FF00", "#FF4081", "#FF9100")

    /** Background box choices (ARGB hex). */
    val SUB_BGS = listOf("#00000000", "#99000000", "#CC000000", "#FF000000")

    /** Size presets. */
    val SUB_SIZES = listOf("small", "medium", "large", "xlarge")

    /**
     * Every getter and setter uses this one file, so reset also wipes the picture switch, the menu
     * style and the subtitle settings.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("look", Context.MODE_PRIVATE)

    /**
     * The contains check separates a stored 0 from a missing key; getInt alone would return 0 in
     * both cases, and a stored 0 must still win in apply.
     */
    fun get(c: Context, key: String): Int? = prefs(c).let { if (it.contains(key)) it.getInt(key, 0) else null }

    /** Set (or clear with null) a color. Bumps [version]. */
    fun set(c: Context, key: String, color: Int?) {
        val p = prefs(c).edit()
        // Removing the key, rather than storing a value, is what makes get return null so apply
        // keeps the app default.
        if (color == null) p.remove(key) else p.putInt(key, color)
        p.apply()
        version++
    }

    /** Picture switch — default on. */
    fun picture(c: Context): Boolean = prefs(c).getBoolean("picture", true)

    /**
     * Stores false or true explicitly; picture reads true when nothing is stored.
     */
    fun setPicture(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("picture", on).apply()
        version++
    }

    /** Picked menu style id, or null when none is saved. */
    fun menuStyle(c: Context): String? = prefs(c).getString("menu_style", null)

    /**
     * Null removes the pick so menuStyle returns null and apply uses the app's own style.
     */
    fun setMenuStyle(c: Context, style: String?) {
        val p = prefs(c).edit()
        if (style == null) p.remove("menu_style") else p.putString("menu_style", style)
        p.apply()
        version++
    }

    /** Clear every saved look value. */
    fun reset(c: Context) {
        // After clearing, the getters return their defaults: picture on, subtitle text white, box
        // "#99000000", size "medium".
        prefs(c).edit().clear().apply()
        version++
    }

    /**
     * Apply the saved look over an AppInfo. Each of accent/background/
     * menu takes its saved color when set, otherwise keeps the app's default;
     * the picture is blanked when the switch is off and kept when on.
     */
    fun apply(c: Context, app: AppInfo): AppInfo {
        val accent = get(c, ACCENT) ?: app.accent
        val bg = get(c, BACKGROUND) ?: app.bgColor
        val menu = get(c, MENU) ?: app.menuColor
        // An empty string is passed when the switch is off; the stored switch only blanks the
        // picture and never supplies one.
        val pic = if (picture(c)) app.background else ""
        // Menu style: a saved pick wins; otherwise keep the app's default.
        val style = menuStyle(c) ?: app.menuStyle
        // Only these five fields are replaced through copy; every other AppInfo field passes
        // through untouched.
        return app.copy(accent = accent, bgColor = bg, menuColor = menu, background = pic, menuStyle = style)
    }

    // ── Subtitle styling accessors ──
    /** Subtitle text color — default white. */
    fun subColor(c: Context): Int = prefs(c).getInt(SUB_COLOR, Color.WHITE)

    /**
     * The color is stored as given, with no check against SUB_COLORS.
     */
    fun setSubColor(c: Context, color: Int) {
        prefs(c).edit().putInt(SUB_COLOR, color).apply()
        version++
    }

    /** Subtitle background box — default translucent black. */
    fun subBg(c: Context): Int = prefs(c).getInt(SUB_BG, Color.parseColor("#99000000"))

    /**
     * Any int is accepted; it need not be one of SUB_BGS.
     */
    fun setSubBg(c: Context, color: Int) {
        prefs(c).edit().putInt(SUB_BG, color).apply()
        version++
    }

    /** Subtitle size preset key — one of [SUB_SIZES]; default "medium". */
    fun subSize(c: Context): String = prefs(c).getString(SUB_SIZE, "medium") ?: "medium"

    /**
     * The string is not checked against SUB_SIZES, so subSize can return a value outside that
     * list.
     */
    fun setSubSize(c: Context, size: String) {
        prefs(c).edit().putString(SUB_SIZE, size).apply()
        version++
    }

    /** "#RRGGBB" → color int. */
    fun parse(hex: String): Int = Color.parseColor(hex)
}
