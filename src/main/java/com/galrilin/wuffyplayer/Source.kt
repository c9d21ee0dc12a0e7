package com.galrilin.wuffyplayer

// One place a channel can be watched: a stream address plus the header fields that must ride
// along with it.
data class Source(val addon: String, val title: String, val url: String, val headers: Map<String, String>)
