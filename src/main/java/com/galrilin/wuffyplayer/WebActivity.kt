/*
 * Hosts a WebView that browses from a URL passed in the launching intent and hands stream links to
 * PlayerActivity instead of loading them. Both page navigations and every resource request are
 * checked with StreamDetector. Matches go through openPlayer, which drops a repeat of the same URL
 * within three seconds and forwards the page URL, user agent and any Cookie header. Back walks the
 * web history before closing, pull-to-refresh reloads, and WebView state survives activity
 * recreation.
 */
package com.galrilin.wuffyplayer

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class WebActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var startUrl: String

    private var lastLaunchedUrl: String? = null
    private var lastLaunchTime = 0L

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // Without the URL extra the activity closes at once, and the early return leaves webView
        // unset.
        startUrl = intent.getStringExtra(EXTRA_URL) ?: run { finish(); return }
        webView = findViewById(R.id.webview)
        refresh = findViewById(R.id.refresh)
        progress = findViewById(R.id.progress)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = true
        s.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.setSupportZoom(true)
        s.builtInZoomControls = true
        s.displayZoomControls = false
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar shows only while a load is partway through; at 0 or 100 it is hidden.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Clears the pull-to-refresh spinner as soon as the reload it started begins.
                refresh.isRefreshing = false
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning true cancels the navigation, so a stream never loads inside the
                // WebView.
                if (StreamDetector.isStream(url)) {
                    openPlayer(url, request.requestHeaders)
                    return true
                }
                // Only web schemes (or none) load normally; every other scheme is handled here or
                // swallowed by returning true, so the WebView never tries to open it.
                return when (request.url.scheme) {
                    null -> false
                    "http", "https" -> false
                    "xmtv" -> {
                        runCatching {
                            // The text after the scheme prefix is Base64-decoded as UTF-8 and
                            // played; if decoding throws, nothing opens but the navigation is
                            // still consumed.
                            String(Base64.decode(url.removePrefix("xmtv://"), Base64.DEFAULT), Charsets.UTF_8)
                        }.getOrNull()?.let { openPlayer(it, request.requestHeaders) }
                        true
                    }
                    "rtsp" -> { openPlayer(url, request.requestHeaders); true }
                    else -> true
                }
            }

            // This runs off the main thread, so the player launch and stopLoading are posted to
            // the UI thread.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                if (StreamDetector.isStream(url)) {
                    runOnUiThread {
                        openPlayer(url, request.requestHeaders)
                        view.stopLoading()
                    }
                    // An empty response with a null body answers the media request so the WebView
                    // does not fetch it itself.
                    return WebResourceResponse("text/plain", "utf-8", null)
                }
                return null
            }
        }
        refresh.setOnRefreshListener { webView.reload() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        // A fresh launch loads startUrl; after recreation the saved history is restored instead.
        if (savedInstanceState == null) webView.loadUrl(startUrl) else webView.restoreState(savedInstanceState)
    }

    private fun openPlayer(url: String, headers: Map<String, String>?) {
        val now = SystemClock.elapsedRealtime()
        // Both hooks can fire for one link. For example, the same URL at 10 000 ms launches, a
        // repeat at 11 500 ms is dropped, and one at 13 500 ms launches again. The time is only
        // updated on a launch.
        if (url == lastLaunchedUrl && now - lastLaunchTime < 3000L) return
        lastLaunchedUrl = url
        lastLaunchTime = now
        val intent = Intent(this, PlayerActivity::class.java)
            .putExtra("url", url)
            .putExtra("referer", webView.url ?: startUrl)
            .putExtra("user_agent", webView.settings.userAgentString)
        // Only the Cookie request header is forwarded, and only when the request carried one.
        headers?.get("Cookie")?.let { intent.putExtra("cookie", it) }
        // The player starts only when Ads.beforePlay invokes this callback.
        Ads.beforePlay(this) { startActivity(intent) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // webView is unset when onCreate returned early for a missing URL.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    companion object { const val EXTRA_URL = "url" }
}
