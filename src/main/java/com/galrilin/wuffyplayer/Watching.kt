/*
 * Keeps a newest-first list of resume entries as JSON in the "watching" SharedPreferences file,
 * loaded once into a cache and then mutated in place. The player side calls begin to open a
 * session and get a key, label to record which addon and title go with a stream address, then
 * progress on each tick. progress looks the key up in started and the address up in labels,
 * rewrites that title's entry and saves. begin must come before progress for a key or ticks are
 * ignored, and label must come before progress for the entry to carry addon and title. list, get,
 * fit and clock serve the resume side.
 */
package com.galrilin.wuffyplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Continue Watching": titles you started, with the last source + where you
 * stopped.
 *
 * A title counts as watched once position ≥ [END] of its duration; a finished
 * movie or last episode is dropped from the list, anything else is kept with
 * its position so "resume" lands back on the same source. Movies and series
 * only — TV never resumes.
 */
object Watching {

    /**
     * season and episode are 0 for movies; position is stored as 0 once done is true.
     */
    class Entry(
        val tile: Tile,
        val season: Int,
        val episode: Int,
        val position: Long,
        val duration: Long,
        val source: String,
        val addon: String,
        val sourceTitle: String,
        val done: Boolean,
        val at: Long,
    ) {
        /**
         * Only tile.kind decides this, so isFor and startOf treat every other kind as a movie.
         */
        val isSeries get() = tile.kind == "series"

        /** This entry is for the SAME title+episode as [ep] (null episode ↔ movie). */
        fun isFor(ep: Episode?): Boolean = if (ep == null) !isSeries
        else isSeries && ep.season == season && ep.episode == episode

        /** Resume offset to feed the player, or 0 (start over). */
        fun startOf(ep: Episode?): Long = if (!done && isFor(ep)) position else 0L
    }

    /** Newest-first, capped — old entries fall off instead of piling up. */
    private const val MAX = 20

    /** Positions below this aren't recorded. */
    private const val MIN_MS = 30_000L

    /** Past this fraction of the runtime counts as watched. */
    private const val END = 0.92

    /** Bumped on every change. */
    var version = 0
        /**
         * Bumped in save, so it counts both updates and removals made in this process.
         */
        private set

    /** In-memory cache of the saved list. */
    private var cache: MutableList<Entry>? = null

    /** Live session state per title-key (the tile/episode the player started with). */
    private val started = HashMap<String, Started>()

    /** Address → (addon, source title). */
    private val labels = HashMap<String, Pair<String, String>>()

    /** Only movies & series resume — never live TV. */
    fun canKeep(t: Tile): Boolean =
        (t.kind == "movie" || t.kind == "series") && t.stremioType != "tv" && Favorites.key(t).isNotEmpty()

    /**
     * Returns the cached list itself, which later progress and remove calls mutate.
     */
    fun list(c: Context): List<Entry> = load(c)

    /**
     * Entries match by title key only, so a series has one entry whatever episode it was at.
     */
    fun get(c: Context, t: Tile): Entry? {
        val k = Favorites.key(t)
        if (k.isEmpty()) return null
        return load(c).firstOrNull { Favorites.key(it.tile) == k }
    }

    /** Remember the addon and source title used for this address. */
    fun label(address: String, addon: String, title: String) {
        // Entries are never cleared; a later label for the same address overwrites the earlier
        // pair.
        labels[address] = addon to title
    }

    /** Open a session for (tile, episode); the tile is kept without its two lists. */
    fun begin(t: Tile, ep: Episode?, last: Boolean): String? {
        // A null return means no session was opened.
        if (!canKeep(t)) return null
        val k = Favorites.key(t)
        // Stripping genres and episodes keeps them out of the entry that progress stores and save
        // writes.
        started[k] = Started(t.copy(genres = emptyList(), episodes = emptyList()), ep, last)
        return k
    }

    /** Progress tick: update (or drop, when a movie or last episode is finished) this title's entry. */
    fun progress(c: Context, key: String, pos: Long, dur: Long, address: String) {
        // A key that begin never opened is ignored.
        val s = started[key] ?: return
        // Skips unknown durations and anything under 30 s, e.g. pos 20,000 ms writes nothing; the
        // dur check also keeps the done test off a zero duration.
        if (dur <= 0L || pos < MIN_MS) return
        val all = load(c)
        // For dur 3,600,000 ms the threshold is 3,312,000 ms, so pos 3,400,000 counts as done.
        val done = pos >= dur * END
        // Drops any earlier entry for this title first, so the add below leaves one entry for the
        // key.
        all.removeAll { Favorites.key(it.tile) == key }
        // A finished episode that isn't the last is still kept, marked done.
        if (!done || (s.ep != null && !s.last)) {
            // Without a label, addon and source title are empty, which leaves fit only the link
            // match.
            val src = labels[address]
            all.add(0, Entry(s.tile, s.ep?.season ?: 0, s.ep?.episode ?: 0,
                if (done) 0L else pos, dur, address,
                src?.first ?: "", src?.second ?: "", done, System.currentTimeMillis()))
            // Trims from the end, where the oldest entries sit, until 20 remain.
            while (all.size > MAX) all.removeAt(all.size - 1)
        }
        // Saves even when no entry was added, so a finished movie or last episode stays removed.
        save(c, all)
    }

    fun remove(c: Context, t: Tile) {
        val all = load(c)
        // Saves only when something was actually removed.
        if (all.removeAll { Favorites.key(it.tile) == Favorites.key(t) }) save(c, all)
    }

    /**
     * How well this source matches the entry's saved source.
     * 2 = same link, or same provider + same title; 1 = same provider +
     * quality; 0 = no match.
     */
    fun fit(e: Entry, s: Source, address: String): Int = when {
        // Compares only the first part StreamHeaders.split returns for each address, and is
        // checked before the addon rules.
        e.source.isNotEmpty() &&
            StreamHeaders.split(address).first == StreamHeaders.split(e.source).first -> 2
        // Same addon and identical source title also rank 2.
        e.addon.isNotEmpty() && s.addon == e.addon && s.title == e.sourceTitle -> 2
        // Same provider + same quality.
        e.addon.isNotEmpty() && s.addon == e.addon &&
            quality(s.title) == quality(e.sourceTitle) -> 1
        else -> 0
    }

    /**
     * Case-insensitive whole-word match; the first hit wins, and 4k or uhd become "2160p". Titles
     * with no tag both give "" and so count as the same quality.
     */
    private val QUALITY = Regex("""(?i)\b(2160p|4k|uhd|1080p|720p|480p)\b""")
    private fun quality(s: String): String =
        QUALITY.find(s)?.value?.lowercase()?.let { if (it == "4k" || it == "uhd") "2160p" else it }.orEmpty()

    /** Resume label for a ms position, e.g. 1:23 or 1:02:05. */
    fun clock(ms: Long): String {
        // 3,725,000 ms gives sec 3725, h 1, m 2, s 5 and prints "1:02:05"; 83,000 ms prints
        // "1:23", with minutes unpadded under an hour.
        val sec = ms / 1000
        val h = sec / 3600
        val m = sec / 60 % 60
        val s = sec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(sec / 60, s)
    }

    private fun save(c: Context, all: List<Entry>) {
        // The list passed in is the cache object from load, so only the stored copy needs writing.
        version++
        val a = JSONArray()
        for (e in all) a.put(JSONObject()
            .put("tile", Favorites.toJson(e.tile))
            .put("season", e.season).put("episode", e.episode)
            .put("pos", e.position).put("dur", e.duration)
            .put("src", e.source).put("addon", e.addon).put("stitle", e.sourceTitle)
            .put("done", e.done).put("at", e.at))
        c.getSharedPreferences("watching", Context.MODE_PRIVATE)
            .edit().putString("list", a.toString()).apply()
    }

    private fun load(c: Context): MutableList<Entry> {
        // SharedPreferences is read once per process; after that every call reuses this list.
        cache?.let { return it }
        val out = mutableListOf<Entry>()
        // A parse failure keeps the entries read so far and still caches them, so the rest stay
        // gone until the next save overwrites the stored list.
        runCatching {
            val raw = c.getSharedPreferences("watching", Context.MODE_PRIVATE).getString("list", null) ?: "[]"
            val a = JSONArray(raw)
            for (i in 0 until a.length()) {
                // Items that are not objects, or that lack a tile object, are skipped.
                val o = a.optJSONObject(i) ?: continue
                val t = Favorites.fromJson(o.optJSONObject("tile") ?: continue)
                out.add(Entry(t, o.optInt("season"), o.optInt("episode"),
                    o.optLong("pos"), o.optLong("dur"),
                    o.optString("src"), o.optString("addon"), o.optString("stitle"),
                    o.optBoolean("done"), o.optLong("at")))
            }
        }
        cache = out
        return out
    }

    /**
     * Holds what begin was given; last tells progress whether a finished episode ends the series.
     */
    private class Started(val tile: Tile, val ep: Episode?, val last: Boolean)
}
