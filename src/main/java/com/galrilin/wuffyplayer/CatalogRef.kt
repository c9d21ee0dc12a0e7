package com.galrilin.wuffyplayer

/** Referencia a un catálogo: addon, tipo, id y título. */
data class CatalogRef(val addon: String, val type: String, val id: String, val title: String)
