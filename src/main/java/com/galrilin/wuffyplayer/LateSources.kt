/*
 * Collects extra source strings under one lock for the current collection id. Callers keep the id
 * from start() and pass it to add, done, searching and take. Any older id is ignored or gets false
 * or an empty list. take() hands over what has gathered so far and clears it.
 */
package com.galrilin.wuffyplayer

// Sources that arrive after playback has opened. Each start() begins a new
// collection (id), so results from a stale search are dropped.
object LateSources {
    private val more = ArrayList<String>()
    private var searching = false
    private var id = 0

    @Synchronized
    fun start(): Int { id += 1; more.clear(); searching = true; return id }

    @Synchronized
    fun add(forId: Int, s: List<String>) { if (forId == id) more.addAll(s) }

    @Synchronized
    fun done(forId: Int) { if (forId == id) searching = false }

    @Synchronized
    fun searching(forId: Int): Boolean = forId == id && searching

    @Synchronized
    fun take(forId: Int): List<String> {
        if (forId != id) return emptyList()
        val all = ArrayList(more)
        more.clear()
        return all
    }
}
