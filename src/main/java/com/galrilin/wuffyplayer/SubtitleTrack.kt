package com.galrilin.wuffyplayer

/** One subtitle the embed player offered. */
data class SubtitleTrack(val url: String, val lang: String, val label: String)
