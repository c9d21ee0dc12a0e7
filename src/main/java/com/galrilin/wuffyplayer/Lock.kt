/*
 * Holds the process-wide lock state: the code in use (key) in memory, plus mode, remember flag and
 * an optional saved code in the "lock" preferences. keyFor turns a typed password into a
 * 64-character hex SHA-256 code. unlocked sets that code and saves it or deletes it depending on
 * keep, and param appends it to URLs. newOpening first runs load, which reads the saved code once
 * per process. It then clears the in-memory code when a mode is set but remember is off, so the
 * password must be entered again.
 */
package com.galrilin.wuffyplayer

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

// Lock state shared across the whole process.
object Lock {
    // The access code as used on the server. Empty when not required.
    @Volatile
    var key = ""
    /**
     * Guards load so the saved code is read from storage only on the first call.
     */
    private var loaded = false

    // Read once from storage.
    fun load(c: Context) {
        if (loaded) return
        loaded = true
        key = prefs(c).getString("key", "") ?: ""
    }

    // "" if not required, "once" or "every".
    fun mode(c: Context): String =
        prefs(c).getString("mode", "") ?: ""

    // Whether to remember the code.
    fun remember(c: Context): Boolean =
        prefs(c).getBoolean("remember", mode(c) != "every")

    fun setMode(c: Context, mode: String, allowRemember: Boolean) {
        val p = prefs(c)
        // A mode change drops the stored remember flag, so remember falls back to its default for
        // the new mode. Switching to "every" makes it false, and the stored key is then removed
        // below.
        if (mode != mode(c)) p.edit().putString("mode", mode).remove("remember").apply()
        if (mode == "every" && !allowRemember) p.edit().putBoolean("remember", false).apply()
        // Without remember, a stored code is removed from disk.
        if (mode.isNotEmpty() && !remember(c)) p.edit().remove("key").apply()
    }

    // New opening: forget the code unless it is remembered.
    fun newOpening(c: Context) {
        load(c)
        if (mode(c).isNotEmpty() && !remember(c)) key = ""
    }

    // Code as used on the server.
    fun keyFor(password: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("wuffy-lock:$password".toByteArray())
        // Each digest byte becomes two lowercase hex digits, so 32 bytes give 64 characters.
        return d.joinToString("") { "%02x".format(it) }
    }

    // Password accepted. Remember it if asked to.
    fun unlocked(c: Context, newKey: String, keep: Boolean) {
        key = newKey
        prefs(c).edit()
            .putBoolean("remember", keep).apply {
                if (keep) putString("key", newKey) else remove("key")
            }
            .apply()
    }

    // Parameter for adding onto a URL.
    fun param(first: Boolean): String =
        if (key.isBlank()) "" else (if (first) "?" else "&") + "k=$key"

    private fun prefs(c: Context) =
        c.getSharedPreferences("lock", Context.MODE_PRIVATE)
}
