package com.galrilin.wuffyplayer

import android.graphics.Color

/** Configuración de la app: nombre, colores, menú, fondo, logo, candado y
 *  control parental.
 *  menuStyle: cómo se despliega el menú superior de la portada; por
 *  defecto "open". */
data class AppInfo(
    val name: String,
    val accent: Int,
    val notice: String,
    val bgColor: Int = Color.parseColor("#0B0B10"),      // color de fondo
    val menuColor: Int = Color.parseColor("#0F141E"),    // color de menú
    val menuPosition: String = "left",
    val background: String = "",         // imagen de fondo (opcional)
    val backgroundDim: Int = 60,         // oscurecimiento sobre la imagen
    val logo: String = "",
    val lock: String = "",               // candado
    val lockRemember: Boolean = true,    // candado: ofrecer "recordar compra"
    val parentalOn: Boolean = false,     // control parental activo
    val parentalPin: String = "",        // PIN de control parental
    val menuStyle: String = "open"
)
