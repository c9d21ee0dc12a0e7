/*
 * Tells the panel what this device is playing, off the main thread and best-effort.
 */
package com.galrilin.wuffyplayer

import android.net.Uri
import kotlin.concurrent.thread

object DeviceStatus {
    /** The install's id, set by MainActivity. */
    @Volatile var device = ""

    fun playing(title: String, image: String) {
        val address = HomeApi.base + "status.php?d=" + Uri.encode(device) + "&title=" + Uri.encode(title) +
            "&image=" + Uri.encode(image) + Lock.param(false)
        thread { runCatching { PanelApi.get(address) } }
    }
}
