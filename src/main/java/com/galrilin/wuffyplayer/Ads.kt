/*
 * Shows the player's ads: Unity video ads, a Unity banner, and the server's own picture ads, all
 * set from one JSON object. configure must run first. It stores the settings, preloads the
 * pictures and may show a start or unseen picture, then starts Unity once. Unity's init callback
 * sends fill requests for every placement and attaches any banner asked for earlier. beforePlay
 * counts plays and, when one is due and the gap allows, shows a picture or a video before calling
 * play. State lives in this singleton and in the "ads" preference file: play count, last ad time,
 * known picture ids and rotation positions.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import coil.Coil
import coil.request.ImageRequest
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import org.json.JSONObject

object Ads {
    private const val TAG = "WuffyAds"

    private var enabled = false
    private var started = false
    private var gameId = ""
    private var placements: List<String> = listOf("video")
    /**
     * Only membership matters here: show() picks by placement order, not insertion order. Entries
     * leave when shown, or through retainAll when placements change.
     */
    private val loaded = LinkedHashSet<String>()   // ads queued and ready, by placement
    private val loading = HashSet<String>()        // placements with a fill request out
    /**
     * Index into placements to try first. With [a, b, c] and turn 1, the order tried is b, c, a.
     */
    private var turn = 0                           // round-robin position

    // unity banner; a blank id means no banner
    private var bannerId = ""
    private var banner: BannerView? = null
    private var bannerBox: FrameLayout? = null
    private var bannerHost: Activity? = null
    private var test = true             // unity test mode
    private var onStart = false         // show an ad at start
    /**
     * Only ever set to true, by the start picture in configure or by waitAndShow.
     */
    private var startShown = false      // start ad already handled
    /**
     * With 3, plays 3, 6, 9 and so on are the ones due.
     */
    private var everyPlays = 0          // ad every Nth play (0 = off)
    private var minMinutes = 0          // minimum minutes between ads

    /**
     * Pairs of id and image url; configure drops any whose url does not start with "http".
     */
    private var own: List<Pair<Int, String>> = emptyList()  // our own pictures
    private var ownSeconds = 8
    private var closeAfter = 5
    /**
     * True while a PictureAd is up; its close callback clears it. An unseen picture is not shown
     * while it is set.
     */
    private var pictureOn = false

    // main-thread handler for delayed retries
    private val main = Handler(Looper.getMainLooper())

    // applies the ad settings in o
    fun configure(activity: Activity, o: JSONObject?) {
        // A null o gives defaults: videos off, blank game id, the single placement "video".
        enabled = o?.optBoolean("enabled") ?: false
        gameId = o?.optString("game_id").orEmpty()
        // every placement gets loaded; show() rotates through them
        val fromPlacements = o?.optJSONArray("placements")?.let { pa ->
            (0 until pa.length()).map { pa.optString(it) }.filter { it.isNotBlank() }
        }?.takeIf { it.isNotEmpty() }
        // Blank entries are dropped, so ["a", "", "b"] gives [a, b]. An empty or missing array
        // falls back to "placement", then to "video".
        placements = fromPlacements ?: listOf(o?.optString("placement").orEmpty().ifBlank { "video" })
        bannerId = o?.optString("banner").orEmpty()
        test = o?.optBoolean("test", true) ?: true
        onStart = o?.optBoolean("on_start") ?: false
        everyPlays = o?.optInt("every_plays") ?: 0
        minMinutes = o?.optInt("min_minutes") ?: 0
        // our own picture ads: id and image url
        own = o?.optJSONArray("own")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .map { it.optInt("id") to it.optString("image") }
                .filter { it.second.startsWith("http") }
        } ?: emptyList()
        ownSeconds = (o?.optInt("own_seconds", 8) ?: 8).coerceIn(3, 60)
        closeAfter = (o?.optInt("own_close_after", 5) ?: 5).coerceIn(0, 60)
        // Each request has no target, so the image is only fetched into Coil's caches before it is
        // needed.
        own.forEach { (_, url) ->
            Coil.imageLoader(activity).enqueue(
                ImageRequest.Builder(activity).data(url).build()
            )
        }
        // the start ad is shown at most once per process
        var frontClaimed = false
        if (onStart && !startShown && own.isNotEmpty()) {
            startShown = true
            if (gapOk(activity)) {
                frontClaimed = true
                showOwn(activity) {}
            }
        }
        // a picture the player has not seen yet is shown once; on the first
        // run every id is only recorded
        val sp = prefs(activity)
        // A null value means a first run, so nothing counts as unseen and every id is only
        // recorded.
        val knownRaw = sp.getString("own_known", null)
        val known = knownRaw?.split(',')?.mapNotNull { it.toIntOrNull() }
        val unseen = if (known == null) emptyList() else own.filter { it.first !in known }
        // Stored "1,2" with own ids 1, 2, 5 gives unseen [5] and stores "1,2,5". Ids that leave
        // own stay in the list.
        sp.edit().putString("own_known", ((known ?: emptyList()) + own.map { it.first }).distinct().joinToString(",")).apply()
        // frontClaimed keeps this from stacking on the start picture. The last unseen entry is
        // shown, and last_ad is stamped so the gap counts from it.
        if (unseen.isNotEmpty() && !frontClaimed && !pictureOn) {
            sp.edit().putLong("last_ad", System.currentTimeMillis()).apply()
            picture(WuffyApp.top ?: activity, unseen.last().second) {}
        }
        // Reads as (videos off and no banner) or no game id. Unity still starts for a banner
        // alone.
        if (!enabled && bannerId.isBlank() || gameId.isBlank()) return
        // On a later configure after init, fills for dropped placements are forgotten and new ones
        // are requested.
        if (ready) { loaded.retainAll(placements.toSet()); load(); return }
        // Stops a second initialize while the first is still pending.
        if (started) return
        started = true
        UnityAds.initialize(activity.applicationContext, gameId, test, object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
                Log.i(TAG, "ready (game $gameId, test $test)")
                ready = true
                // video fill only matters while videos are on
                if (enabled) load()
                // A banner asked for before init is attached here.
                bannerBox?.let { box -> bannerHost?.let { showBanner(it, box) } }
                if (onStart && !startShown) waitAndShow(activity, 0)
            }
            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError?, message: String?
            ) { Log.w(TAG, "init failed: $error $message") }
        })
    }

    // every everyPlays-th play: alternate between the server's own pictures
    // and Unity video fill (whatever is loaded wins when only one exists).
    fun beforePlay(activity: Activity, play: () -> Unit) {
        // Reads as (videos off and no pictures) or counting off.
        if (!enabled && own.isEmpty() || everyPlays <= 0) { play(); return }
        val sp = prefs(activity)
        val n = sp.getInt("plays", 0) + 1
        sp.edit().putInt("plays", n).apply()
        // The count advances even when the gap blocks the ad, so the next due play is everyPlays
        // later.
        if (n % everyPlays != 0 || !gapOk(activity)) { play(); return }
        val videoReady = enabled && loaded.isNotEmpty()
        // picture_turn defaults to true, so a picture goes first. With no video ready, a picture
        // is shown whatever the turn.
        val mine = own.isNotEmpty() && (!videoReady || sp.getBoolean("picture_turn", true))
        // whose turn it is next is kept in prefs
        when {
            mine -> showOwn(activity, play)
            // show() and showOwn() call play later, from their callbacks.
            videoReady -> show(activity, play)
            else -> { play(); return }
        }
        // After a picture the next due play prefers video, and after a video a picture. The else
        // branch returns first, so the turn is kept when nothing was shown.
        sp.edit().putBoolean("picture_turn", !mine).apply()
    }

    // shows the banner in box once unity is ready; without a banner id the
    // box is cleared
    fun banner(activity: Activity, box: FrameLayout) {
        if (bannerId.isBlank() || gameId.isBlank()) { dropBanner(); return }
        bannerBox = box; bannerHost = activity
        if (ready) showBanner(activity, box)
    }

    // destroys the banner and hides its box
    fun dropBanner() {
        banner?.destroy(); banner = null
        bannerBox?.apply { removeAllViews(); visibility = View.GONE }
        bannerBox = null; bannerHost = null
    }

    private fun showBanner(activity: Activity, box: FrameLayout) {
        if (activity.isFinishing || activity.isDestroyed || bannerId.isBlank()) return
        // already showing this placement: keep it
        if (banner?.placementId == bannerId && box.childCount > 0) return
        banner?.destroy()
        box.removeAllViews()
        // Views inside the banner cannot take focus.
        box.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val b = BannerView(activity, bannerId, UnityBannerSize(320, 50))
        b.listener = object : BannerView.IListener {
            // Until the load result arrives, the box keeps its previous visibility.
            override fun onBannerLoaded(bannerAdView: BannerView) { box.visibility = View.VISIBLE }
            override fun onBannerFailedToLoad(
                bannerAdView: BannerView, errorInfo: BannerErrorInfo?
            ) { Log.w(TAG, "no banner: ${errorInfo?.errorMessage}"); box.visibility = View.GONE }
            override fun onBannerClick(bannerAdView: BannerView) {}
            override fun onBannerLeftApplication(bannerAdView: BannerView) {}
            override fun onBannerShown(bannerAdView: BannerView) {}
        }
        banner = b
        Log.i(TAG, "banner $bannerId")
        box.addView(b, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        b.load()   // load after attaching to the box
    }

    private var ready = false

    /**
     * Starts at 0 with up to 16 retries, so 17 checks over about 8 seconds, then it gives up
     * silently.
     */
    private fun waitAndShow(activity: Activity, tries: Int) {
        if (startShown || activity.isFinishing) return
        if (enabled && loaded.isNotEmpty() && gapOk(activity)) {
            startShown = true
            show(activity) {}
            return
        }
        // retry every half second, up to 16 times
        if (tries < 16) main.postDelayed({ waitAndShow(activity, tries + 1) }, 500)
    }

    // shows the next own picture in rotation
    private fun showOwn(activity: Activity, then: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) { then(); return }
        val sp = prefs(activity)
        // A stored index outside the list resets to 0. If own shrinks from 5 to 2 and 4 was
        // stored, picture 0 shows and 1 is stored. Callers only come here when own is not empty,
        // so the modulo below never divides by zero.
        val i = sp.getInt("picture_next", 0).let { if (it in own.indices) it else 0 }
        sp.edit().putInt("picture_next", (i + 1) % own.size)
            .putLong("last_ad", System.currentTimeMillis()).apply()
        picture(activity, own[i].second, then)
    }

    private fun picture(activity: Activity, url: String, then: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) { then(); return }
        pictureOn = true
        // The close callback clears pictureOn before then runs.
        PictureAd(activity, url, ownSeconds, closeAfter) { pictureOn = false; then() }.show()
    }

    private fun load() {
        if (!enabled) return
        // Placements already ready or requested are skipped, so repeated calls do not duplicate
        // requests.
        placements.filter { it !in loaded && it !in loading }.forEach { load(it) }
    }

    private fun load(placement: String) {
        loading.add(placement)
        UnityAds.load(placement, object : IUnityAdsLoadListener {
            // A placement dropped by configure while its request was out is not added.
            override fun onUnityAdsAdLoaded(p: String) { loading.remove(placement); if (placement in placements) loaded.add(placement) }
            override fun onUnityAdsFailedToLoad(p: String, error: UnityAds.UnityAdsLoadError, message: String) {
                loading.remove(placement)
                Log.w(TAG, "no ad for $placement: $error $message")
                // retry a minute later
                main.postDelayed({ if (placement in placements && placement !in loaded && placement !in loading) load(placement) }, 60_000)
            }
        })
    }

    // respect the gap between ads
    private fun gapOk(c: Context): Boolean =
        System.currentTimeMillis() - prefs(c).getLong("last_ad", 0) >= minMinutes * 60_000L

    private fun prefs(c: Context) = c.getSharedPreferences("ads", Context.MODE_PRIVATE)

    private fun show(activity: Activity, then: () -> Unit) {
        // round-robin from where we left off, first placement with something
        // actually ready wins
        val order = placements.indices.map { placements[(turn + it) % placements.size] }
        // Nothing loaded means then runs at once and nothing is shown. If placements are [a, b,
        // c], turn is 1 and only a is loaded, a is shown and turn becomes 1.
        val placement = order.firstOrNull { it in loaded } ?: run { then(); return }
        turn = (placements.indexOf(placement) + 1) % placements.size
        // Removed before showing so the same fill is not shown twice; finish() asks for fresh
        // fill.
        loaded.remove(placement)
        var done = false
        // Failure and completion both call finish; done makes load and then run once.
        fun finish() { if (done) return; done = true; load(); then() }
        prefs(activity).edit().putLong("last_ad", System.currentTimeMillis()).apply()
        Log.i(TAG, "showing $placement")
        // on tv, the cursor overlay is shown over the ad
        val tv = Screen.isTv(activity)
        UnityAds.show(activity, placement, UnityAdsShowOptions(), object : IUnityAdsShowListener {
            override fun onUnityAdsShowFailure(p: String, error: UnityAds.UnityAdsShowError, message: String) {
                Log.w(TAG, "show failed: $error $message")
                CursorOverlay.stop()
                finish()
            }
            override fun onUnityAdsShowStart(p: String) {
                // After 800 ms the overlay starts on the top activity, unless that is
                // MainActivity. It stops on failure or completion.
                if (tv) main.postDelayed({
                    WuffyApp.top?.let { if (it !is MainActivity) CursorOverlay.start(it) }
                }, 800)
            }
            override fun onUnityAdsShowClick(p: String) {}
            override fun onUnityAdsShowComplete(p: String, state: UnityAds.UnityAdsShowCompletionState) {
                CursorOverlay.stop()
                finish()
            }
        })
    }
}
