/*
 * Immutable value for one category, holding its tiles, catalog references and flags; children
 * holds further categories of the same type, so categories can nest into a tree.
 */
package com.galrilin.wuffyplayer

/**
 * As a data class, equality compares every field, nested children included.
 */
data class Category(
    val id: Int,
    val title: String,
    val icon: String,
    val kind: String,
    val style: String,
    val quick: Boolean,
    val items: List<Tile>,
    val url: String,
    val hide: Set<String>,
    val addon: String,
    val catalogType: String,
    val catalogId: String,
    val catalogs: List<CatalogRef> = emptyList(),
    val home: Boolean = true,
    val parental: Boolean = false,
    val lockGroups: Set<String> = emptySet(),
    val iconImage: String = "",
    // alt-kategoriler
    val children: List<Category> = emptyList()
)
