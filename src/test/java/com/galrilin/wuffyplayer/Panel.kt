package com.galrilin.wuffyplayer

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import panel.StandInPanel
import java.io.File

/** The stand-in panel, started once for the test run, and a wait that keeps the main looper turning. */
object Panel {
    val server: StandInPanel by lazy {
        StandInPanel(0, File("stubs/panel")).also { System.setProperty("wuffy.panel", it.base()) }
    }

    fun start(): StandInPanel = server.also { Lock.key = "" }

    fun until(what: String, ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
