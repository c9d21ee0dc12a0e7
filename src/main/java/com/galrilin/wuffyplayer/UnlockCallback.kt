/*
 * Runs when the lock screen closes. It clears the lock, restores focus to the shell and menu, and
 * hands any feed that UnlockAttempt stored to the activity.
 */
package com.galrilin.wuffyplayer

import android.view.View
import android.view.ViewGroup

/** Closes the lock screen and, if a feed was unlocked, keeps and shows it. */
internal class UnlockCallback(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(keep: Boolean) {
        activity.lock = null
        activity.shell.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        activity.menuPanel.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // With no stored feed, the method returns here, after the focus reset.
        val unlocked = activity.unlockedFeed ?: return
        // The feed is cleared first, so a repeat call returns at the line above.
        activity.unlockedFeed = null
        Lock.unlocked(activity, Lock.key, keep)
        val (home, raw, version) = unlocked
        activity.keepFeed(home, raw)
        activity.setFeedVersion(version)
        activity.message.visibility = View.GONE
        activity.applyHome(home, false)
    }
}
