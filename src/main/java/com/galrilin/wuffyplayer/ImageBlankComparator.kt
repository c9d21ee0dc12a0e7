/*
 * Orders tiles that have an image first, because false sorts before true.
 */
package com.galrilin.wuffyplayer

private class ImageBlankComparator : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile) =
            compareValues(a.image.isBlank(), b.image.isBlank())
}
