/*
 * Plays a title's trailers ("ids": addresses or video ids) one after the other. An embed page goes
 * through EmbedResolver and a stream address to the player; a bare video id opens in a web view.
 */
package com.galrilin.wuffyplayer

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class TrailerActivity : AppCompatActivity() {
    internal var web: WebView? = null
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringArrayListExtra("ids").orEmpty().firstOrNull { it.isNotBlank() }
            ?: run { finish(); return }
        val title = intent.getStringExtra("title").orEmpty()
        when {
            EmbedResolver.isEmbed(id) -> thread {
                val direct = runCatching { EmbedResolver.resolve(id) }.getOrDefault("")
                // A viewer who has gone back meanwhile gets no player.
                runOnUiThread { if (!isFinishing && !isDestroyed) { if (direct.isNotBlank()) play(direct, title) else finish() } }
            }
            id.startsWith("http") && StreamDetector.isStream(id) -> play(id, title)
            else -> web = WebView(this).apply {
                settings.javaScriptEnabled = true
                setContentView(this)
                loadUrl(if (id.startsWith("http")) id else "https://www.youtube.com/embed/$id?autoplay=1")
            }
        }
    }

    private fun play(url: String, title: String) {
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("url", url).putExtra("title", title))
        finish()
    }

    override fun onDestroy() { web?.destroy(); super.onDestroy() }
}
