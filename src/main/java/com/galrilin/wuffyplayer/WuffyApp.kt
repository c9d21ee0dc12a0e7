/*
 * Sets up app-wide services and keeps the feed fresh while the user is away from MainActivity.
 * Lifecycle callbacks record the resumed activity in top, forward resume and pause to Messages,
 * and arm or cancel the watch timer. check fetches on one background thread and applies the result
 * back on the main thread. A locked feed sends the user back to MainActivity; otherwise addons,
 * messages and ads are refreshed on the current screen.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import coil.ImageLoader
import coil.ImageLoaderFactory
import java.util.concurrent.Executors

/**
 * While a screen other than [MainActivity] is resumed, [check] runs every
 * 15 seconds: it asks the server for the feed version and downloads the whole
 * feed only when that version differs from `feedVersion`.
 */
class WuffyApp : Application(), ImageLoaderFactory {
    /**
     * Every image Coil loads through this loader passes through the ImageProxy component.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components { add(ImageProxy) }
        .build()

    override fun onCreate() {
        super.onCreate()
        // Lock state is loaded before any activity is created.
        Lock.load(this)
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                top = activity
                Messages.resume(activity)
                // Removing before posting keeps at most one pending watch, so each resume restarts
                // the 15-second wait instead of stacking timers.
                main.removeCallbacks(watch)
                if (activity !is MainActivity) main.postDelayed(watch, CHECK_MS)
            }

            override fun onActivityPaused(activity: Activity) {
                Messages.pause(activity)
                // A pause of an activity that is no longer top leaves the newer top untouched.
                if (top === activity) top = null
                main.removeCallbacks(watch)
            }

            override fun onActivityCreated(activity: Activity, saved: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private const val CHECK_MS = 15_000L

        /**
         * While this is null, check does nothing.
         */
        @Volatile var feedVersion: String? = null
        /**
         * Read and written only on the main thread, which limits the app to one check in flight.
         */
        private var checking = false
        @Volatile var top: Activity? = null
            private set

        private val io = Executors.newSingleThreadExecutor()
        private val main = Handler(Looper.getMainLooper())
        private val watch = object : Runnable {
            override fun run() {
                check()
                // Reschedules itself; the chain ends only when a resume or pause removes the
                // callback.
                main.postDelayed(this, CHECK_MS)
            }
        }

        private fun check() {
            val activity = top
            if (checking || activity == null || activity is MainActivity || feedVersion == null) return
            checking = true
            // Taken from the application context so the cache write does not depend on the
            // activity that started the check.
            val prefs = activity.applicationContext.getSharedPreferences("panel", Context.MODE_PRIVATE)
            io.execute {
                val version = runCatching {
                    // top is read again on the background thread and may be null by now, in which
                    // case an empty device id is sent.
                    val device = top?.getSharedPreferences("device", Context.MODE_PRIVATE)
                        ?.getString("id", "") ?: ""
                    HomeApi.fetchVersion(device)
                }.getOrNull()
                // The full feed is fetched only for a known, changed version; a failed request or
                // an unchanged version yields null.
                val home = if (version != null && version != feedVersion) {
                    runCatching {
                        val raw = HomeApi.fetchRaw()
                        val fresh = HomeApi.parse(raw)
                        // A locked feed is not cached.
                        if (!fresh.locked) prefs.edit().putString("home", raw).apply()
                        fresh
                    }.getOrNull()
                } else null
                main.post {
                    // Cleared even when nothing changed, so the next tick can check again.
                    checking = false
                    val foreground = top ?: return@post
                    // Bailing out here leaves feedVersion unchanged, so a later check retries the
                    // same update.
                    if (home == null || foreground is MainActivity) return@post
                    if (foreground.isFinishing || foreground.isDestroyed) return@post
                    feedVersion = version
                    if (home.locked) {
                        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and closes
                        // the screens above it, rather than stacking a new one.
                        foreground.startActivity(
                            Intent(foreground, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        )
                    } else {
                        Details.setAddons(home.addons)
                        Messages.show(foreground, home.messages, home.app.accent)
                        Ads.configure(foreground, home.ads)
                    }
                }
            }
        }
    }
}
