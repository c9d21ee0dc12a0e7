/*
 * Returns a category's items list as its tiles, unchanged and unfiltered.
 */
package com.galrilin.wuffyplayer

internal object CategoryTileList : (Category) -> List<Tile> {
    override fun invoke(it: Category) = it.items
}
