/*
 * Turns panel and playlist text into the app's menu, sections and channels, and fetches that text
 * over HTTP. parseFeed reads the app settings and menu entries, and loadSections then chooses a
 * path by entry type: it fetches either the panel's per-menu sections or the entry's own list URL,
 * both through get. parseList looks at the first character of the body and sends JSON to channel
 * and anything else to the line-by-line M3U reader. Both routes group channels into sections in
 * first-seen order and pass any collected headers through Drm.encoded and StreamHeaders.join with
 * the stream URL.
 */
package com.galrilin.wuffyplayer

import android.graphics.Color
import android.text.Html
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone

object PanelApi {

    /**
     * A missing "app" object leaves every default in place, and an unparseable accent falls back
     * to a fixed ARGB value. A menu entry without an integer "id" makes getInt throw, which aborts
     * the whole feed. Hide names go through cleanGroup so they match the cleaned section titles
     * compared in loadSections.
     */
    fun parseFeed(raw: String): Feed {
        val root = JSONObject(raw)
        val a = root.optJSONObject("app") ?: JSONObject()
        val app = AppInfo(
            name = a.optString("name", "Wuffy Player"),
            accent = runCatching { Color.parseColor(a.optString("accent", "#00E5FF")) }
                .getOrDefault(Color.CYAN),
            notice = a.optString("notice", "")
        )
        val menu = mutableListOf<MenuEntry>()
        val arr = root.optJSONArray("menu") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val hide = mutableSetOf<String>()
            o.optJSONArray("hide")?.let { h ->
                for (k in 0 until h.length()) hide.add(cleanGroup(h.getString(k)))
            }
            menu.add(MenuEntry(o.getInt("id"), o.optString("title"), o.optString("icon"),
                o.optString("type"), o.optString("url"), hide))
        }
        return Feed(app, menu)
    }

    fun fetchFeedRaw(): String = get("https://panel.example/api/app.php")

    /**
     * Only "list" results are filtered against entry.hide. Any other unknown type returns an empty
     * list without a request.
     */
    fun loadSections(entry: MenuEntry): List<Section> = when (entry.type) {
        "channels" -> parseSections(get("https://panel.example/api/app.php?menu=${entry.id}"))
        "list" -> parseList(get(entry.url)).filter { cleanGroup(it.title) !in entry.hide }
        else -> emptyList()
    }

    private fun parseSections(raw: String): List<Section> {
        val arr = JSONObject(raw).optJSONArray("sections") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            Section(s.optString("title"), channels(s.optJSONArray("channels")))
        }
    }

    /** Reads JSON catalogs and M3U/M3U8 files. */
    fun parseList(raw: String): List<Section> {
        val t = raw.trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        if (!t.startsWith("{") && !t.startsWith("[")) return parseM3u(t)

        // LinkedHashMap keeps sections in first-seen order, and getOrPut merges repeated group
        // names into one section.
        val order = LinkedHashMap<String, MutableList<Channel>>()
        if (t.startsWith("{")) {
            val root = JSONObject(t)
            // 'categories' object keyed by group name
            root.optJSONObject("categories")?.let { cats ->
                for (k in cats.keys()) {
                    val v = cats.get(k)
                    val arr = when (v) {
                        is JSONObject -> v.optJSONArray("channels")
                        is JSONArray  -> v
                        else          -> null
                    }
                    order.getOrPut(k) { mutableListOf() }.addAll(channels(arr))
                }
                // When "categories" exists, the flat "channels" array is never read. Categories
                // that yielded no valid channel are dropped.
                return order.filterValues { it.isNotEmpty() }.map { Section(it.key, it.value) }
            }
            // flat "channels": group by "group" or "category" field on each channel
            val arr = root.optJSONArray("channels") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Falls back from "group" to "category" and then to "Channels" when the result is
                // blank.
                val section = o.optString("group", o.optString("category", "")).ifBlank { "Channels" }
                channel(o)?.let { order.getOrPut(section) { mutableListOf() }.add(it) }
            }
            return order.map { Section(it.key, it.value) }
        }

        val arr = JSONArray(t)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Unlike the object branch, a present but empty group stays as its own title. Only an
            // absent group and category give "Channels".
            val section = o.optString("group", o.optString("category", "Channels"))
            channel(o)?.let { order.getOrPut(section) { mutableListOf() }.add(it) }
        }
        return order.map { Section(it.key, it.value) }
    }

    /**
     * Runs a small state machine. name, logo and group hold the latest #EXTINF, streamIsNext lets
     * only the first non-comment line after it become a channel, and pending gathers options for
     * that line.
     */
    private fun parseM3u(text: String): List<Section> {
        val order = LinkedHashMap<String, MutableList<Channel>>()
        var name = ""
        var logo = ""
        var group = "Channels"
        var streamIsNext = false
        val pending = LinkedHashMap<String, String>()   // #EXTVLCOPT / #EXTHTTP / #KODIPROP values for NEXT url
        for (raw in text.lineSequence()) {
            val l = raw.trim(); if (l.isEmpty()) continue
            when {
                l.startsWith("#EXTINF", true) -> {
                    // Text after the last comma is the name, e.g. `#EXTINF:-1
                    // tvg-logo="a.png",News` gives "News". An empty name falls back to tvg-name.
                    name = l.substringAfterLast(',', "").trim()
                    if (name.isEmpty()) name = attribute(l, "tvg-name")
                    logo = attribute(l, "tvg-logo")
                    EpgLink.extinf(l)
                    // The group resets on every #EXTINF, so a channel without group-title lands in
                    // "Channels" instead of inheriting the previous group.
                    group = attribute(l, "group-title").ifEmpty { "Channels" }
                    streamIsNext = true
                }
                // pending metadata lines below apply to the NEXT url line
                l.startsWith("#EXTVLCOPT:", true) -> {
                    val kv = l.substringAfter(':')
                    val i = kv.indexOf('=')
                    // i > 0 requires a non-empty key. For example "#EXTVLCOPT:http-referrer=x"
                    // stores pending["http-referrer"] = "x".
                    if (i > 0) pending[kv.substring(0, i).trim()] = kv.substring(i + 1).trim()
                }
                l.startsWith("#EXTHTTP:", true) -> {
                    // Malformed JSON after #EXTHTTP: is ignored, and the line has no effect.
                    runCatching {
                        val j = JSONObject(l.substringAfter(':'))
                        for (k in j.keys()) pending[k] = j.optString(k)
                    }
                }
                l.startsWith("#KODIPROP:", true) -> {
                    val kv = l.substringAfter(':')
                    val i = kv.indexOf('=')
                    // The key is trimmed but the value is passed as-is, together with the shared
                    // pending map.
                    if (i > 0) Drm.fromKodi(kv.substring(0, i).trim(), kv.substring(i + 1), pending)
                }
                // Other directives such as #EXTM3U are skipped without clearing pending.
                l.startsWith("#") -> {}
                streamIsNext -> {
                    // url line — emit and consume all pending metadata; inline '|' headers keep only DRM keys
                    val all: Map<String, String> = if (l.contains('|')) {
                        pending.filterKeys { it == "drm" || it == "drm_license" || it == "drm_keys" }
                    } else {
                        pending
                    }
                    // When nothing is pending, the trimmed line itself is the stream URL.
                    val url = if (all.isNotEmpty()) StreamHeaders.join(l, Drm.encoded(all)) else l
                    order.getOrPut(group) { mutableListOf() }
                        .add(Channel(name.ifEmpty { "Channel" }, logo, url, emptyList()).also(EpgLink::bind))
                    // Resetting here keeps options from carrying over. A second URL line without
                    // its own #EXTINF then falls to the else branch.
                    pending.clear(); streamIsNext = false
                }
                else -> pending.clear()
            }
        }
        return order.map { Section(it.key, it.value) }
    }

    /**
     * Finds the first case-insensitive key="..." and returns "" when it is absent. The key goes
     * into the pattern unescaped, which suits the fixed keys passed here.
     */
    private fun attribute(line: String, key: String): String =
        Regex("""$key="([^"]*)"""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.get(1) ?: ""

    private fun channels(arr: JSONArray?): List<Channel> {
        if (arr == null) return emptyList()
        // Non-object items and channels without a URL are skipped.
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::channel) }
    }

    private fun channel(c: JSONObject): Channel? {
        // "url" is preferred over "stream". A blank result drops the entry.
        val baseUrl = c.optString("url", c.optString("stream", "")).trim()
        if (baseUrl.isEmpty()) return null

        val headers = mutableMapOf<String, String>()
        c.optJSONObject("headers")?.let { h ->
            for (k in h.keys()) headers[k] = h.optString(k)
        }
        // some entries carry headers as flat fields instead of nested object
        listOf(
            "referer" to "Referer", "referrer" to "Referer",
            "user_agent" to "User-Agent", "userAgent" to "User-Agent", "user-agent" to "User-Agent",
            "origin" to "Origin",
            "cookie" to "Cookie"
        ).forEach { (key, hdr) ->
            c.optString(key).takeIf { it.isNotBlank() }?.let { headers[hdr] = it }
        }
        // A URL that already carries '|' keeps only its inline part: nested and flat headers
        // gathered above are discarded before Drm.fromChannel. Flat fields overwrite nested ones,
        // and later aliases win, so "referrer" beats "referer".
        if (baseUrl.contains('|')) headers.clear()
        Drm.fromChannel(c, headers)
        val url = if (headers.isNotEmpty()) StreamHeaders.join(baseUrl, Drm.encoded(headers)) else baseUrl

        val epg = mutableListOf<Program>()
        c.optJSONArray("epg")?.let { e ->
            for (i in 0 until e.length()) {
                val p = e.optJSONObject(i) ?: continue
                // A programme is kept only if both times parse and stop is after start.
                val s = parseTime(p.optString("start"))
                val en = parseTime(p.optString("stop"))
                if (s > 0 && en > s) epg.add(Program(s, en, p.optString("title")))
            }
        }
        val nameRaw = c.optString("name", c.optString("title", "Channel"))
        // Html.fromHtml decodes entities and drops tags, e.g. "Tom &amp; Jerry" becomes "Tom &
        // Jerry".
        val displayName = Html.fromHtml(nameRaw).toString().trim()
        // The literal strings "null" and "undefined" count as no logo.
        val logo = c.optString("logo").trim().let { if (it == "null" || it == "undefined") "" else it }
        val ch = Channel(displayName, logo, url, epg)
        EpgLink.bindJson(c, ch)
        return ch
    }

    /**
     * Keeps only the digits and reads the first 12 as year, month, day, hour and minute in UTC.
     * Seconds and any offset digits after them are ignored, and fewer than 12 digits return 0,
     * which channel rejects.
     */
    private fun parseTime(s: String): Long {
        val d = s.filter(Char::isDigit)
        if (d.length < 12) return 0L
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.clear()
        cal.set(d.substring(0, 4).toInt(), d.substring(4, 6).toInt() - 1,
            d.substring(6, 8).toInt(), d.substring(8, 10).toInt(), d.substring(10, 12).toInt())
        return cal.timeInMillis
    }

    /**
     * Removes the U+FE0F variation selector so emoji titles match whether or not they contain it.
     */
    private fun cleanGroup(s: String): String = s.replace("\uFE0F", "").trim()

    /**
     * Follows redirects by hand for up to 5 requests and resolves relative Location values against
     * the current URL. A 3xx without Location, any code of 400 or more, or a fifth redirect
     * throws, and each connection is disconnected in finally.
     */
    fun get(address: String, readMs: Int = 20000): String {
        var url = URL(HomeApi.route(address))
        repeat(5) {
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = 15000
            c.readTimeout = readMs
            c.instanceFollowRedirects = false
            c.setRequestProperty("User-Agent", "WuffyPlayer/1.30")
            c.setRequestProperty("Cache-Control", "no-cache")
            try {
                val code = c.responseCode
                if (code in 300..399) {
                    val l = c.getHeaderField("Location") ?: throw RuntimeException("Redirect without address")
                    url = URL(url, l)
                } else {
                    if (code >= 400) throw RuntimeException("HTTP $code")
                    return c.inputStream.bufferedReader().use { it.readText() }
                }
            } finally { c.disconnect() }
        }
        throw RuntimeException("Too many redirects")
    }
}
