package com.galrilin.wuffyplayer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import panel.StandInPanel
import java.io.File
import java.time.Duration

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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private val opened = ArrayList<ActivityController<*>>()

    /** Starts a screen, kept to be closed by [close]. */
    fun <A : Activity> open(c: Class<A>, i: Intent? = null): A =
        Robolectric.buildActivity(c, i?.setClass(RuntimeEnvironment.getApplication(), c)).also { opened += it }.setup().get()

    /** Brings a kept screen back to the front, as returning to it from another would. */
    fun back(a: Activity) { opened.first { it.get() === a }.pause().resume() }

    /** Runs what the screens left queued, then closes them, as leaving the app would. */
    fun close() {
        shadowOf(Looper.getMainLooper()).idle()
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }

    /** The home screen opened with the panel's code, once its feed is drawn. */
    fun home(): MainActivity {
        Lock.key = Lock.keyFor("4321")
        return open(MainActivity::class.java).also { a -> until("the feed") { a.home != null } }
    }

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The drawn home tile of a title: the first in the rows' order. */
    fun tile(home: MainActivity, title: String): View =
        (views(home.shell).first { it.id == R.id.tile_name && (it as android.widget.TextView).text == title }.parent as View)
            .findViewById(R.id.tile_box)

    /** The row views of a list, laid out as on a screen. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map(list::getChildAt)
    }
}
