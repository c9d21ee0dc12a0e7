/*
 * Callback for a loaded list of sources that does nothing with the list.
 */
package com.galrilin.wuffyplayer

object SourcesLoadedHandler : (List<Source>) -> Unit {
    override fun invoke(it: List<Source>) {}
}
