/*
 * One item on a row: a channel, a playlist, a movie or a series, from the panel or from a Stremio
 * addon. Only kind and title are required.
 */
package com.galrilin.wuffyplayer

data class Tile(
    val kind: String,
    val title: String,
    val image: String = "",
    val backdrop: String = "",
    val description: String = "",
    val year: String = "",
    val rating: String = "",
    val genre: String = "",
    val url: String = "",
    val itemId: Int = 0,
    val stremioType: String = "",
    val stremioId: String = "",
    val addonBase: String = "",
    val trailers: List<String> = emptyList(),
    val parental: Boolean = false,
    val hide: Set<String> = emptySet(),
    val genres: List<String> = emptyList(),
    val cast: List<Person> = emptyList(),
    val episodes: List<Episode> = emptyList(),
    val streams: List<Source> = emptyList(),
) {
    /** Comes from an addon catalog: its sources and meta are asked of the addons by id. */
    val isStremio get() = stremioId.isNotBlank()
}
