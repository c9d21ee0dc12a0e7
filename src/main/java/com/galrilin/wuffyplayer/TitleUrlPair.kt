/*
 * Turns a tile into a pair of its title and url.
 */
package com.galrilin.wuffyplayer

internal object TitleUrlPair : (Tile) -> Pair<String, String> {
    override fun invoke(it: Tile) = it.title to it.url
}
