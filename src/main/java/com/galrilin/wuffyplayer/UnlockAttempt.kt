/*
 * Swaps in the key derived from the typed text, then fetches and parses the home feed. It restores
 * the old key unless the feed comes back unlocked.
 */
package com.galrilin.wuffyplayer

/** The lock screen's check: does this key, as entered, let the feed through? */
internal class UnlockAttempt(private val activity: MainActivity) : (String) -> Boolean? {
    override fun invoke(typed: String): Boolean? {
        val saved = Lock.key
        Lock.key = Lock.keyFor(typed)
        val raw = runCatching { HomeApi.fetchRaw() }.getOrNull()
        val home = raw?.let { runCatching { HomeApi.parse(it) }.getOrNull() }
        if (home == null) { Lock.key = saved; return null }   // couldn't ask
        if (home.locked) { Lock.key = saved; return false }   // wrong key
        // A failed version fetch still counts as an unlock and stores null.
        val version = runCatching { HomeApi.fetchVersion(activity.deviceId) }.getOrNull()
        activity.unlockedFeed = Triple(home, raw, version)
        return true
    }
}
