/*
 * Orders categories by their title's rank in catOrder. Unknown titles tie at the end.
 */
package com.galrilin.wuffyplayer

class ShowPageCategoryComparator(private val catOrder: Map<String, Int>) :
    Comparator<Category> {
    override fun compare(a: Category, b: Category) = compareValues(
        catOrder[a.title] ?: Int.MAX_VALUE,
        catOrder[b.title] ?: Int.MAX_VALUE,
    )
}
