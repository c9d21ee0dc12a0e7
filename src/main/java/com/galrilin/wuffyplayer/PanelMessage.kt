package com.galrilin.wuffyplayer

// A panel message with its display options.
data class PanelMessage(
    val id: Int,
    val title: String,
    val text: String,
    val style: String,
    val image: String,
    val everyOpen: Boolean,
    val seconds: Int = 0,
) {
    /** Stable per (id + content). */
    val key: String get() = "m$id:" + Integer.toHexString((title + "\n" + text + "\n" + image).hashCode())
}
