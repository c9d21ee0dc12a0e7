/*
 * Maps a regex match to the whole text that it matched.
 */
package com.galrilin.wuffyplayer

object MatchValueSelector : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = it.value
}
