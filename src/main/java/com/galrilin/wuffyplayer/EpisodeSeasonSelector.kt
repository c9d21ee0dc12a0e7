/*
 * Returns an episode's season as a comparable key for ordering episodes.
 */
package com.galrilin.wuffyplayer

object EpisodeSeasonSelector : (Episode) -> Comparable<*> {
    override fun invoke(it: Episode): Comparable<*> = it.season
}
