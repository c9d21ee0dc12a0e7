/*
 * Turns a chosen source into a URL with pipe-separated headers and plays it in the slot the picker
 * was opened for.
 */
package com.galrilin.wuffyplayer

import android.net.Uri
import android.view.View

// Picking a stremio source plays it in the picker's slot and closes the picker.
class StremioPickerAction(private val owner: MultiViewActivity, private val tile: Tile) : (MultiViewActivity.PickerItem) -> Unit {
    override fun invoke(item: MultiViewActivity.PickerItem) {
        // Items without a source are ignored.
        val s = item.source ?: return
        // Example: url U with header Referer = "a b" gives U|Referer=a%20b; no headers leaves U
        // unchanged.
        val u = s.url + s.headers.entries.joinToString("", transform = StremioHeaderFormatter)
        owner.playInSlot(owner.pickerSlot, tile.title, u)
        owner.pickerOverlay.visibility = View.GONE
        // Drops every pushed group title.
        owner.pickerStack.clear()
    }
}
