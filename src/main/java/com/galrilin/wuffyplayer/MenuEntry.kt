/*
 * A value record for one menu item; equals and hashCode compare all six fields.
 */
package com.galrilin.wuffyplayer

data class MenuEntry(val id: Int, val title: String, val icon: String, val type: String, val url: String, val hide: Set<String>)
