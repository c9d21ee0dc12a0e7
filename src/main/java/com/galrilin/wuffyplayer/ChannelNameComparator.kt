/*
 * Orders pairs by the name of the Channel in their second element, lowercasing both names so that
 * case is ignored.
 */
package com.galrilin.wuffyplayer

private class ChannelNameComparator : Comparator<Pair<*, Channel>> {
    override fun compare(a: Pair<*, Channel>, b: Pair<*, Channel>) =
            compareValues(a.second.name.lowercase(), b.second.name.lowercase())
}
