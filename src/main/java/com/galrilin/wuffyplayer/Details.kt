/*
 * Hands the opened tile, the feed's addons and the last sources found from one screen to the next.
 */
package com.galrilin.wuffyplayer

object Details {
    @Volatile var tile: Tile? = null

    @Volatile var addons: List<Addon> = emptyList()
        private set

    /** Key, sources and the time they were found. */
    @Volatile var found: Triple<String, List<Source>, Long>? = null

    @JvmName("putAddons")
    fun setAddons(list: List<Addon>) { addons = list }
}
