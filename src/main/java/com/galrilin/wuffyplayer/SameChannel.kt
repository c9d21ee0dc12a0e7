/*
 * Tells whether two channel names mean the same channel by reducing each to a key, then gathers
 * alternate stream URLs by scanning name/URL pairs once against the given name's key.
 */
package com.galrilin.wuffyplayer

// Groups channels that are really the same thing under different names: the names differ only in
// quality marks (FHD/HD) or backup/alternative/server wording, so the key is built by cutting any
// bracketed part first, then every noise word, then anything non-alphanumeric.
object SameChannel {
    private val brackets = Regex("[(\\[{][^)\\]}]*[)\\]}]")
    /**
     * Source words may carry a number, so "Sky News (UK) Backup 2 HD" becomes "sky news backup 2
     * hd", then "sky news" plus spaces, then the key "skynews".
     */
    private val noise = Regex(
        "\\b(?:(?:backup|back up|alt|alternative|link|server|source|option|mirror|feed)\\s*#?\\d*" +
        "|fhd|uhd|hd|sd|4k|8k|hevc|h\\.?26[45]|1080p?|720p?|2160p?|50\\s?fps|60\\s?fps|raw)\\b")

    // The identity of a channel: lower-cased, stripped of quality marks and punctuation, digits kept.
    fun key(name: String): String =
        name.lowercase().replace(brackets, " ").replace(noise, " ").filter(Char::isLetterOrDigit)

    // The channel's own stream first, then any other stream that carries the same channel.
    fun links(name: String, url: String, all: Sequence<Pair<String, String>>): ArrayList<String> {
        val urls = arrayListOf(url)
        val k = key(name)
        // A name made only of noise gives an empty key that would equal any other such name, so it
        // returns only its own URL.
        if (k.length < 2) return urls
        for ((n, u) in all) {
            // The `!in` check keeps each URL once, even when several names share it.
            if (u !in urls && key(n) == k) urls.add(u)
        }
        return urls
    }
}
