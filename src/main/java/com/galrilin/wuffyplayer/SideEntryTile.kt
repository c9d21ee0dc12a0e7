/*
 * Maps a side entry to the tile it carries, unchanged.
 */
package com.galrilin.wuffyplayer

internal object SideEntryTile : (SideEntry) -> Tile? {
    override fun invoke(it: SideEntry) = it.tile
}
