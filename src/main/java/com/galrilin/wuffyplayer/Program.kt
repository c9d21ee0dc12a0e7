package com.galrilin.wuffyplayer

// One programme in a channel.
data class Program(val start: Long, val stop: Long, val title: String)
