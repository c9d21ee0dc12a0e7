/*
 * Orders tiles that have an image first, because false sorts before true.
 */
package com.galrilin.wuffyplayer

import java.util.Comparator

import kotlin.comparisons.compareValues

private class ImageBlankComparator<T> : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile) =
            compareValues(a.image.isBlank(), b.image.isBlank())
}
