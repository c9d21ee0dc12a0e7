/*
 * Judges a URL as playable by parsing only its address and running the listed tests in order; the
 * first hit returns true, and nothing is fetched.
 */
package com.galrilin.wuffyplayer

import android.net.Uri

// Decides whether a URL is an actual playable stream.
object StreamDetector {
    // Media endings that mean the address itself is a stream, whatever sits in its query.
    private val extensions = listOf(".m3u8", ".mpd", ".ts", ".mp4", ".mkv", ".m4v", ".webm",
        ".flv", ".mp3", ".aac")

    // True for an address worth offering to play.
    //
    // Only the address part is judged; any headers attached to it are split off first.
    //
    // Checked in order:
    //  - an rtsp address;
    //  - anything whose path ends in a known media extension;
    //  - a stream path, /live/, /movie/ or /series/ followed by two segments and a numeric id;
    //  - an address whose query names an HLS playlist.
    fun isStream(url: String): Boolean {
        // An address that fails to parse, or parses to null, counts as not a stream.
        val u = runCatching { Uri.parse(StreamHeaders.split(url).first) }.getOrNull() ?: return false
        // rtsp carries live video.
        if (u.scheme == "rtsp") return true
        val path = (u.path ?: "").lowercase()
        // The path is lower-cased, so ".M3U8" counts, and the query is left out, so
        // "/a/index.m3u8?token=1" passes.
        if (extensions.any { path.endsWith(it) }) return true
        // For example, "/live/user/pass/123" has no extension but matches, because it ends in a
        // numeric id.
        if (Regex("/(live|movie|series)/[^/]+/[^/]+/\\d+(\\.\\w+)?$").containsMatchIn(path)) return true
        val query = (u.query ?: "").lowercase()
        // These are substring tests, so ".m3u8" anywhere in the lower-cased query is enough.
        if (query.contains(".m3u8") || query.contains("format=m3u8") || query.contains("type=m3u8")) return true
        return false
    }
}
