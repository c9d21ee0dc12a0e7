/*
 * Full-screen playback of one address or a list of sources with Media3 ExoPlayer, in the style of
 * MultiViewActivity's slots. Each address may carry inline headers and DRM after '|', which
 * StreamHeaders and Drm split off. A failed source moves on to the next one in "sources", then to
 * any late source the details screen is still finding. Titles started through Watching.begin get
 * their position saved every few seconds and on leaving. An addon title ("stremio_id") first gets
 * its addons' subtitles, shown in the user's subtitle style.
 */
package com.galrilin.wuffyplayer

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import okhttp3.OkHttpClient
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PlayerActivity : AppCompatActivity() {
    private lateinit var view: PlayerView
    internal var player: ExoPlayer? = null
        private set
    internal val sources = ArrayList<String>()
    internal var index = 0
        private set
    private var late = 0
    private var watch: String? = null
    private var start = 0L
    private var held = false
    private var subtitles: List<SubtitleTrack> = emptyList()
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val save = object : Runnable {
        override fun run() { keep(); main.postDelayed(this, SAVE_MS) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        view = PlayerView(this)
        setContentView(view)
        view.subtitleView?.apply {
            setStyle(CaptionStyleCompat(UserLook.subColor(context), UserLook.subBg(context), Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_NONE, Color.TRANSPARENT, null))
            setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, SUB_SP.getOrElse(UserLook.SUB_SIZES.indexOf(UserLook.subSize(context))) { 22f })
        }
        val url = intent.getStringExtra("url").orEmpty()
        sources += intent.getStringArrayListExtra("sources").orEmpty().filter { it.isNotBlank() }
        if (url.isNotBlank() && url !in sources) sources.add(0, url)
        index = sources.indexOf(url).coerceAtLeast(0)
        late = intent.getIntExtra("late", 0)
        watch = intent.getStringExtra("watch")
        start = intent.getLongExtra("start", 0L)
        if (sources.isEmpty()) { finish(); return }
        val id = intent.getStringExtra("stremio_id")
        if (id.isNullOrBlank()) { open(sources[index], start); return }
        io.execute {
            val found = runCatching {
                HomeApi.loadSubtitles(intent.getStringExtra("stremio_type").orEmpty(), id, Details.addons)
            }.getOrDefault(emptyList())
            main.post { if (!isFinishing && !isDestroyed) { subtitles = found; open(sources[index], start) } }
        }
    }

    /** Headers given as extras (from the web catcher) ride along with an address that has none. */
    private fun withExtras(address: String): String {
        val extra = linkedMapOf<String, String>()
        intent.getStringExtra("referer")?.let { extra["Referer"] = it }
        intent.getStringExtra("user_agent")?.let { extra["User-Agent"] = it }
        intent.getStringExtra("cookie")?.let { extra["Cookie"] = it }
        return if ('|' in address) address else StreamHeaders.join(address, extra)
    }

    private fun open(address: String, from: Long) {
        if (EmbedResolver.isEmbed(address)) {
            io.execute {
                val direct = runCatching { EmbedResolver.resolve(address) }.getOrDefault("")
                main.post { if (!isFinishing && !isDestroyed) { if (direct.isNotBlank()) play(direct, from) else next() } }
            }
            return
        }
        play(address, from)
    }

    private fun play(address: String, from: Long) {
        player?.release()
        val (url, headers) = StreamHeaders.split(withExtras(address))
        val rest = headers.toMutableMap()
        val drm = Drm.take(rest)
        StreamHeaders.addBrowserFingerprint(rest)
        val agent = rest.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
        val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
        val data = OkHttpDataSource.Factory(http)
            .setDefaultRequestProperties(rest.filterKeys { !it.equals("User-Agent", true) })
            .setUserAgent(agent ?: "Lavf/60.16.100 ExoPlayer")
        val factory = DefaultMediaSourceFactory(data)
        if (drm?.clearKeys != null) factory.setDrmSessionManagerProvider {
            DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(drm.clearKeys))
        } else factory.setDrmSessionManagerProvider(DefaultDrmSessionManagerProvider().apply { setDrmHttpDataSourceFactory(data) })
        val item = MediaItem.Builder().setUri(Uri.parse(url)).apply {
            if (drm != null && drm.clearKeys == null && drm.license.isNotBlank()) setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(drm.scheme).setLicenseUri(drm.license)
                    .setLicenseRequestHeaders(drm.licenseHeaders).build())
            setSubtitleConfigurations(subtitles.map {
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url))
                    .setMimeType(if (Uri.parse(it.url).path.orEmpty().endsWith(".srt", true)) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT)
                    .setLanguage(it.lang).setLabel(it.label).build()
            })
        }.build()
        val p = ExoPlayer.Builder(this).setMediaSourceFactory(factory).build()
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { next() }
        })
        p.setMediaItem(item, from)
        p.playWhenReady = !held
        p.prepare()
        player = p
        view.player = p
        main.removeCallbacks(save)
        if (watch != null) main.postDelayed(save, SAVE_MS)
    }

    /** Moves to the next source, taking in any late ones first; with none left, the screen closes. */
    internal fun next() {
        keep()
        LateSources.take(late).filter { it !in sources }.let(sources::addAll)
        if (index + 1 < sources.size) { index++; open(sources[index], 0L); return }
        if (LateSources.searching(late)) { main.postDelayed({ next() }, 2_000); index = sources.size - 1; return }
        Toast.makeText(this, R.string.no_sources, Toast.LENGTH_SHORT).show()
        finish()
    }

    /** Saves the resume point of a title that Watching.begin opened. */
    private fun keep() {
        val p = player ?: return
        val key = watch ?: return
        Watching.progress(this, key, p.currentPosition, p.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            sources.getOrElse(index) { "" })
    }

    /** Pauses while something (a picture ad) covers the player, and resumes after. */
    fun hold(on: Boolean) {
        held = on
        player?.playWhenReady = !on
    }

    override fun onPause() { keep(); super.onPause() }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        io.shutdownNow()
        player?.release(); player = null
        super.onDestroy()
    }

    companion object {
        private const val SAVE_MS = 10_000L
        /** Subtitle text sizes in sp for UserLook.SUB_SIZES: small, medium, large, xlarge. */
        private val SUB_SP = listOf(16f, 22f, 28f, 36f)

        /** Answers that another try won't change: the source refuses us. */
        fun refused(code: Int): Boolean = code == 401 || code == 403 || code == 404 || code == 410 || code == 451
    }
}
