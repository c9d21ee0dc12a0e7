/*
 * Puts the entry keyed "Other" behind every other entry; all other keys compare equal, so a stable
 * sort keeps their existing order.
 */
package com.galrilin.wuffyplayer

// "Other" has to be last
private class OtherLastComparator : Comparator<Map.Entry<*, *>> {
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>) =
            compareValues(if (a.key == "Other") 1 else 0, if (b.key == "Other") 1 else 0)
}
