/*
 * Rewrites times in detail text. A bare 24-hour time becomes 12-hour. When the info line holds one
 * and the UTC release stamp parses, the info is replaced by that stamp formatted in HomeApi.zone.
 */
package com.galrilin.wuffyplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Lays the times in detail text into the viewer's clock and 12-hour format.
object LiveTime {
    // A 24h "20:00" gets its am/pm; a time already written out ("7:00 PM",
    // "13h") stays as it is.
    private val clock = Regex("""\b([01]?\d|2[0-3]):([0-5]\d)\b(?!\s*[AaPp]\.?[Mm])""")

    // When the info line holds a time and the release stamp parses, the info
    // becomes the stamp in the app's zone; otherwise every time inside just
    // gets the 12-hour fix.
    fun fix(info: String, about: String, released: String): Pair<String, String> {
        // Neither text has a bare 24h time, so both come back untouched.
        if (!clock.containsMatchIn(info) && !clock.containsMatchIn(about)) return info to about
        val moment = moment(released)
        if (moment != null && clock.containsMatchIn(info)) {
            // Gives a month abbreviation, the day, then a 12-hour time with AM or PM.
            val tag = SimpleDateFormat("MMM d, h:mm a", Locale.US)
                .apply { timeZone = HomeApi.zone }.format(moment)
            // The info text sometimes reappears inside the about text — same fix.
            return tag to twelve(about.replace(info, tag))
        }
        return twelve(info) to twelve(about)
    }

    // Converts every 24h clock time in a text to 12-hour form.
    fun twelve(s: String): String = clock.replace(s) {
        val hour = it.groupValues[1].toInt()
        // Maps 0 to 12, 1 through 12 unchanged, and 13 through 23 to 1 through 11: 20:00 becomes
        // 8:00 PM and 00:15 becomes 12:15 AM.
        val h = (hour + 11) % 12 + 1
        "$h:${it.groupValues[2]} ${if (hour < 12) "AM" else "PM"}"
    }

    // Millisecond precision varies — try the common shapes.
    private fun moment(iso: String): Date? {
        // Shorter strings can't hold a date plus hours and minutes.
        if (iso.length < 16) return null
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm'Z'")) {
            try {
                val f = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // The first pattern that parses wins; a ParseException moves on to the next.
                return f.parse(iso)
            } catch (_: Throwable) {}
        }
        return null
    }
}
