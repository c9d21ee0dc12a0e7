package com.galrilin.wuffyplayer

// A named group of channels on one rail.
data class Section(val title: String, val channels: List<Channel>)
