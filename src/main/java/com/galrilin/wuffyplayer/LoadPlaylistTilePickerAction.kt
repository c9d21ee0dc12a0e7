/*
 * Picker-item callback that descends into a playlist group, using the tile's title when the group
 * has no title.
 */
package com.galrilin.wuffyplayer

/** "Load" on a Playlist picker node: pushes the group title to the back stack and shows
 *  the group's tiles. */
class LoadPlaylistTilePickerAction(private val owner: MultiViewActivity, private val tile: Tile) : (MultiViewActivity.PickerItem) -> Unit {
    override fun invoke(item: MultiViewActivity.PickerItem) {
        // Leaf items do nothing, and the !! below relies on this check.
        if (item.groupTiles == null) return
        owner.pickerStack.add(item.groupTitle ?: tile.title)
        owner.showPickerTiles(item.groupTitle ?: tile.title, item.groupTiles!!)
    }
}
