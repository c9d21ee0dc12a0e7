/*
 * Value record holding an addon's name, base, three Boolean flags, types and prefixes.
 */
package com.galrilin.wuffyplayer

data class Addon(
    val name: String,
    val base: String,
    val streams: Boolean,
    val meta: Boolean,
    val subtitles: Boolean,
    val types: Set<String>,
    val prefixes: List<String>,
)
