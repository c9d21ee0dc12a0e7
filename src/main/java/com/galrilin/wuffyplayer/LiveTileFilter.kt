/*
 * Accepts only tiles whose kind is exactly the string "live".
 */
package com.galrilin.wuffyplayer

internal object LiveTileFilter : (Tile) -> Boolean {
    override fun invoke(it: Tile) = it.kind == "live"
}
