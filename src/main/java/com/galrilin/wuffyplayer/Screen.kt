package com.galrilin.wuffyplayer

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

// Screen facts the UI keys off: TV mode, portrait, and a short screen.
object Screen {
    // Running in television UI mode.
    fun isTv(c: Context): Boolean =
        (c.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION

    // Phone in portrait.
    fun portrait(c: Context): Boolean =
        !isTv(c) && c.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    // A non-TV screen with little vertical room.
    fun isShort(c: Context): Boolean =
        !isTv(c) && c.resources.configuration.screenHeightDp < 480
}
