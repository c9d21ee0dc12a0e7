/*
 * Maps a home row to its tiles list, returned as is.
 */
package com.galrilin.wuffyplayer

internal object HomeRowTiles : (MainActivity.HomeRow) -> List<Tile> {
    override fun invoke(it: MainActivity.HomeRow) = it.tiles
}
