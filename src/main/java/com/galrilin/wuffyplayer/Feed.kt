/*
 * Pairs the app info with its list of menu entries.
 */
package com.galrilin.wuffyplayer

class Feed(
    val app: AppInfo,
    val menu: List<MenuEntry>,
)
