/*
 * Immutable value for one channel, carrying its logo, url and program list.
 */
package com.galrilin.wuffyplayer

data class Channel(
    val name: String,
    val logo: String,
    val url: String,
    val epg: List<Program>,
    val info: String = "",
    val list: Boolean = false
)
