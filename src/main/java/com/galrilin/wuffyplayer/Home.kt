/*
 * Groups app info, addons, categories, optional ads JSON, menu settings and flags. The last five
 * fields have defaults, so callers may omit them.
 */
package com.galrilin.wuffyplayer

import org.json.JSONObject

class Home(
    val app: AppInfo,
    val addons: List<Addon>,
    val categories: List<Category>,
    val ads: JSONObject?,
    val menuMode: String,
    val menu: List<SideEntry>,
    val pages: Boolean,
    val update: AppUpdate? = null,
    val homePage: Boolean = true,
    val intro: Intro? = null,
    val messages: List<PanelMessage> = emptyList(),
    val locked: Boolean = false,
)
