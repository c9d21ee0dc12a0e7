/*
 * Holds one episode's numbers, texts, image, url and stremioId.
 */
package com.galrilin.wuffyplayer

data class Episode(
    val season: Int,
    val episode: Int,
    val title: String,
    val description: String,
    val image: String,
    val url: String,
    val stremioId: String,
)
