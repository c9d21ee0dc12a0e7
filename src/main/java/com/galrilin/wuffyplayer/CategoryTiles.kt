/*
 * Maps a category to its tiles by returning its items list.
 */
package com.galrilin.wuffyplayer

internal object CategoryTiles : (Category) -> List<Tile> {
    override fun invoke(it: Category) = it.items
}
