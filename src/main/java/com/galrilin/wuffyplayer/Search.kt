package com.galrilin.wuffyplayer

// Search inputs that are app-wide, not tied to any one page.
object Search {
    // The local tiles the search reaches; empty until set.
    var local: List<Tile> = emptyList()
    // List key -> the channel names it carries; empty until set.
    var lists: Map<String, Set<String>> = emptyMap()
}
