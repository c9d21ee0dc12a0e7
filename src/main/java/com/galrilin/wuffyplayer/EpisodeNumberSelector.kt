/*
 * Returns an episode's episode field as a comparable key for ordering episodes.
 */
package com.galrilin.wuffyplayer

object EpisodeNumberSelector : (Episode) -> Comparable<*> {
    override fun invoke(it: Episode): Comparable<*> = it.episode
}
