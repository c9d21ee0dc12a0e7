package com.galrilin.wuffyplayer

/** Actualización disponible. */
data class AppUpdate(
    val code: Long,        // versionCode objetivo
    val name: String,      // versionName visible
    val pkg: String,
    val url: String,
    val notes: String,
    val force: Boolean     // actualización obligatoria
)
