/*
 * Predicate with no arguments that always answers true.
 */
package com.galrilin.wuffyplayer

object SearchAllChannels : () -> Boolean {
    override fun invoke() = true
}
