/*
 * Accepts tiles whose kind is exactly "movie", "series" or "live".
 */
package com.galrilin.wuffyplayer

internal object PlayableTileFilter : (Tile) -> Boolean {
    override fun invoke(it: Tile) =
        it.kind == "movie" || it.kind == "series" || it.kind == "live"
}
