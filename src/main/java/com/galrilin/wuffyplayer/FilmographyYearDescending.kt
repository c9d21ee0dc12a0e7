/*
 * Sorts tiles newest year first; a year that does not parse as an integer counts as 0, so it goes
 * after every positive year.
 */
package com.galrilin.wuffyplayer

private class FilmographyYearDescending : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile) =
            compareValues(b.year.toIntOrNull() ?: 0, a.year.toIntOrNull() ?: 0)
}
