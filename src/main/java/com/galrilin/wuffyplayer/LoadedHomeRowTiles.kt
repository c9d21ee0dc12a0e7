/*
 * Returns a home row's tiles list, the same field HomeRowTiles reads.
 */
package com.galrilin.wuffyplayer

internal object LoadedHomeRowTiles : (MainActivity.HomeRow) -> List<Tile> {
    override fun invoke(it: MainActivity.HomeRow) = it.tiles
}
