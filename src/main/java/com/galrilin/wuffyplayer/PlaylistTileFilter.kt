/*
 * Accepts playlist tiles with http-prefixed urls, except json_playlist action urls.
 */
package com.galrilin.wuffyplayer

internal object PlaylistTileFilter : (Tile) -> Boolean {
    override fun invoke(it: Tile) =
        it.kind == "playlist" && it.url.startsWith("http") && !it.url.contains("action=json_playlist")
}
