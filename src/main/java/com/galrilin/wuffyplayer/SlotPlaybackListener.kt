/*
 * Each listener is bound to one slot index, so its errors are reported for that slot; started is
 * only ever set true here.
 */
package com.galrilin.wuffyplayer

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// One slot's playback glue: marks the slot started once its player is ready, and
// hands player errors to the activity.
class SlotPlaybackListener(private val state: MultiViewActivity.SlotState, private val owner: MultiViewActivity, private val index: Int) : Player.Listener {
    override fun onPlaybackStateChanged(s: Int) {
        // Buffering, ended and idle states leave started unchanged.
        if (s == Player.STATE_READY) state.started = true
    }
    override fun onPlayerError(error: PlaybackException) { owner.handleSlotError(index, error) }
}
