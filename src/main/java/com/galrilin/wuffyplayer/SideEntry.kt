package com.galrilin.wuffyplayer

// One row of the folder rail: free text, an icon, and the category it opens.
data class SideEntry(val title: String, val icon: String, val categoryId: Int = 0, val tile: Tile? = null,
    // An image shown with the icon. Empty hides the slot.
    val iconImage: String = "",
    // The category's own name, kept apart from the row's label.
    val rowTitle: String = "")
