/*
 * Ranks side entries by catOrder. Ids of zero or below, and ids missing from the map, get
 * Int.MAX_VALUE and tie at the end.
 */
package com.galrilin.wuffyplayer

class CategoryOrderComparator(private val catOrder: Map<Int, Int>) :
    Comparator<SideEntry> {
    override fun compare(a: SideEntry, b: SideEntry) = compareValues(
        if (a.categoryId > 0) catOrder[a.categoryId] ?: Int.MAX_VALUE else Int.MAX_VALUE,
        if (b.categoryId > 0) catOrder[b.categoryId] ?: Int.MAX_VALUE else Int.MAX_VALUE,
    )
}
