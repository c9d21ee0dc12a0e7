/*
 * Unit checks run under Robolectric, so the Android application context and shared preferences are
 * available. Each test gives the ordering, filter, parsing, lock, embed, header and DRM helpers
 * small fixed inputs and compares the results with literal expectations. The tests share global
 * state. liveTimeInTheAppsZone sets HomeApi.zone and resets it to the JVM default only if its
 * assertions pass. lockKeysAndModes writes Lock.key and the "lock" preferences. embedResolver
 * calls Panel.start, which starts the panel server once per run, publishes its address in the
 * wuffy.panel property and clears Lock.key.
 */
package com.galrilin.wuffyplayer

import androidx.media3.common.C
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

/** The rules that the jobs rest on: ordering and filters, clock text, feed and list parsing, lock keys, embeds, headers and DRM. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a Category with every field other than id and title empty or false, so only those two
     * can differ between the categories being sorted.
     */
    private fun cat(id: Int, title: String) =
        Category(id, title, "", "", "", false, emptyList(), "", emptySet(), "", "", "")

    @Test fun comparatorsAndSelectors() {
        // Ids 2 and 1 are ranked 1 and 0 by the map, so a comes before b. The id 9 is not in the
        // map, and "none" uses the default id, so both are expected after the ranked entries.
        val side = listOf(SideEntry("none", ""), SideEntry("b", "", 2), SideEntry("unknown", "", 9), SideEntry("a", "", 1))
        assertEquals(listOf("a", "b", "none", "unknown"),
            side.sortedWith(CategoryOrderComparator(mapOf(1 to 0, 2 to 1))).map { it.title })
        val cats = listOf(cat(1, "Other"), cat(2, "Movies"), cat(3, "Live"))
        // The map ranks titles: Live is 0 and Movies is 1. "Other" has no rank and is expected
        // last even though its id 1 is the lowest, so the order follows the title rank, not the
        // id.
        assertEquals(listOf("Live", "Movies", "Other"),
            cats.sortedWith(ShowPageCategoryComparator(mapOf("Live" to 0, "Movies" to 1))).map { it.title })
        // The expected order a, b, c fits the first constructor argument being compared before the
        // second: (1,1), (1,2), (2,1).
        val eps = listOf(Episode(2, 1, "c", "", "", "", ""), Episode(1, 2, "b", "", "", "", ""), Episode(1, 1, "a", "", "", "", ""))
        assertEquals(listOf("a", "b", "c"), eps.sortedWith(compareBy(EpisodeSeasonSelector, EpisodeNumberSelector)).map { it.title })
        // The two playlist tiles differ only in URL: one ends in .m3u and the other carries
        // action=json_playlist. Only the first is expected to pass the playlist filter, and the
        // web tile passes none of the filters.
        val tiles = listOf(Tile("live", "l"), Tile("movie", "m"), Tile("web", "w"),
            Tile("playlist", "p", url = "http://x/list.m3u"), Tile("playlist", "j", url = "http://x/?action=json_playlist"))
        assertEquals(listOf("l"), tiles.filter(LiveTileFilter).map { it.title })
        assertEquals(listOf("l", "m"), tiles.filter(PlayableTileFilter).map { it.title })
        assertEquals(listOf("p"), tiles.filter(PlaylistTileFilter).map { it.title })
        assertEquals(listOf("12:30"), Regex("\\d+:\\d+").findAll("at 12:30").map(MatchValueSelector).toList())
    }

    @Test fun sameChannelKeysAndLinks() {
        // The key is expected to drop the bracketed part, words such as Backup and HD, the number,
        // spaces and case.
        assertEquals("skynews", SameChannel.key("Sky News (UK) Backup 2 HD"))
        val all = sequenceOf("Sky News FHD" to "u2", "Sky Sports" to "u3", "sky news" to "u1")
        // The given link comes first. "sky news" repeats u1 and so appears only once, "Sky News
        // FHD" adds u2, and "Sky Sports" has a different key and is left out.
        assertEquals(listOf("u1", "u2"), SameChannel.links("Sky News", "u1", all))
        // A name of noise alone matches nothing but itself.
        assertEquals(listOf("x"), SameChannel.links("HD", "x", sequenceOf("FHD" to "y")))
    }

    @Test fun liveTimeInTheAppsZone() {
        HomeApi.zone = TimeZone.getTimeZone("America/New_York")
        // Without a stamp, only the 24-hour to 12-hour change applies: 00:15 becomes 12:15 AM, and
        // a time that already ends in PM is left as it is.
        assertEquals("8:00 PM", LiveTime.twelve("20:00"))
        assertEquals("12:15 AM and 7:00 PM", LiveTime.twelve("00:15 and 7:00 PM"))
        // The stamp's 20:00 UTC is five hours ahead of New York in winter, so it shows as 3:00 PM,
        // and the stamp's date gives the month and day.
        assertEquals("Jan 2, 3:00 PM" to "Kick-off Jan 2, 3:00 PM",
            LiveTime.fix("20:00", "Kick-off 20:00", "2026-01-02T20:00:00.000Z"))
        // Without a release stamp each time only gets the 12-hour fix; text without a time stays.
        assertEquals("9:05 PM" to "At 9:05 PM", LiveTime.fix("21:05", "At 21:05", ""))
        // Text with no clock time is returned unchanged even when a stamp is present.
        assertEquals("Live" to "Always", LiveTime.fix("Live", "Always", "2026-01-02T20:00Z"))
        HomeApi.zone = TimeZone.getDefault()
    }

    @Test fun feedAndListParsing() {
        // The hidden title ends in a U+FE0F variation selector that parsing is expected to strip.
        // "nope" is not a colour, so the accent is expected to be 0xFF00FFFF.
        val feed = PanelApi.parseFeed("""{"app":{"name":"W","accent":"nope"},"menu":[{"id":3,"title":"TV","type":"list","url":"u","hide":["Adults${"\uFE0F"}"]}]}""")
        assertEquals("W", feed.app.name)
        assertEquals(0xFF00FFFF.toInt(), feed.app.accent)
        assertEquals(MenuEntry(3, "TV", "", "list", "u", setOf("Adults")), feed.menu.single())
        // A menu entry without an id makes the whole feed fail to parse, rather than just that
        // entry being skipped.
        assertTrue(runCatching { PanelApi.parseFeed("""{"menu":[{"title":"no id"}]}""") }.isFailure)

        // The text starts with a byte-order mark. The EXTVLCOPT referrer is joined onto the next
        // URL after a bar, an entry without group-title goes into "Channels", and the last URL,
        // which has no EXTINF before it, is dropped.
        val m3u = PanelApi.parseList("\uFEFF#EXTM3U\n#EXTINF:-1 tvg-logo=\"l.png\" group-title=\"News\",World\n" +
            "#EXTVLCOPT:http-referrer=http://r/\nhttp://s/world.m3u8\n#EXTINF:-1,Plain\nhttp://s/plain.m3u8\nhttp://s/orphan.m3u8\n")
        assertEquals(listOf("News", "Channels"), m3u.map { it.title })
        assertEquals(Channel("World", "l.png", "http://s/world.m3u8|http-referrer=http://r/", emptyList()), m3u[0].channels[0])
        assertEquals(listOf("http://s/plain.m3u8"), m3u[1].channels.map { it.url })

        // Each key under categories becomes a group. HTML entities are decoded, a logo of "null"
        // becomes empty, an EPG entry with unparseable times is dropped, and "Empty", whose only
        // channel has no stream, disappears.
        val json = PanelApi.parseList("""{"categories":{"Kids":[{"name":"Tom &amp; Jerry","stream":"http://k","logo":"null",
            "epg":[{"start":"2026-01-01 10:00","stop":"2026-01-01 11:00","title":"Show"},{"start":"bad","stop":"x"}]}],"Empty":[{"name":"no url"}]}}""")
        val kid = json.single().channels.single()
        assertEquals("Tom & Jerry" to "", kid.name to kid.logo)
        assertEquals(listOf("Show"), kid.epg.map { it.title })
        assertEquals(listOf("Music", "Channels"),
            PanelApi.parseList("""{"channels":[{"group":"Music","url":"a"},{"group":"","url":"b"}]}""").map { it.title })
        // A bare top-level array works differently from a channels array: a missing group gives
        // "Channels", but an empty group keeps an empty title.
        assertEquals(listOf("Channels", ""), PanelApi.parseList("""[{"url":"a"},{"group":"","url":"b"}]""").map { it.title })
    }

    @Test fun lockKeysAndModes() {
        val c = RuntimeEnvironment.getApplication()
        // Keys are 64 characters long and differ for different codes.
        assertEquals(64, Lock.keyFor("4321").length)
        assertFalse(Lock.keyFor("4321") == Lock.keyFor("1234"))
        Lock.key = ""
        assertEquals("", Lock.param(true))
        Lock.unlocked(c, "abc", true)
        // true gives the form that starts a query and false the form that adds to an existing
        // query.
        assertEquals("?k=abc" to "&k=abc", Lock.param(true) to Lock.param(false))
        Lock.setMode(c, "once", true)
        Lock.newOpening(c)
        assertEquals("abc", Lock.key)
        // "every" forgets the saved code, and a new opening asks again.
        Lock.setMode(c, "every", false)
        assertNull(c.getSharedPreferences("lock", 0).getString("key", null))
        Lock.newOpening(c)
        assertEquals("", Lock.key)
    }

    @Test fun embedResolver() {
        // The expected resolved URL is built from the server's base address, so the server must be
        // running before resolve is called.
        Panel.start()
        val jw = "https://cdn.jwplayer.com/players/Ab12Cd-xyz.js"
        // A header suffix after a bar does not stop a link from counting as an embed.
        assertTrue(EmbedResolver.isEmbed("$jw|Referer=x"))
        assertEquals(Panel.server.base() + "/media/night-train-trailer.ts", EmbedResolver.resolve(jw))
        assertTrue(runCatching { EmbedResolver.resolve("https://cdn.jwplayer.com/players/Zz99-a.js") }.isFailure)
        assertFalse(EmbedResolver.isEmbed("http://x/a.m3u8"))
        // A link that is not an embed comes back unchanged, headers included.
        assertEquals("http://x/a.m3u8|R=1", EmbedResolver.resolve("http://x/a.m3u8|R=1"))
    }

    @Test fun headersAndDrm() {
        // The URL is trimmed, and with no bar the header map is empty.
        assertEquals("http://x/a.m3u8" to emptyMap<String, String>(), StreamHeaders.split(" http://x/a.m3u8 "))
        assertEquals("http://x/a.m3u8", StreamHeaders.split("http://x/a.m3u8|Referer=http://r/").first)
        // join keeps the map's insertion order, which is why the test uses a linkedMapOf.
        assertEquals("u|Referer=r|Cookie=c", StreamHeaders.join("u", linkedMapOf("Referer" to "r", "Cookie" to "c")))
        val ua = mutableMapOf("User-Agent" to "Mozilla Chrome/126.0", "Accept" to "text/html")
        StreamHeaders.addBrowserFingerprint(ua)
        // The existing Accept is kept, and Sec-CH-UA-Mobile gets ?0, which is the client-hint
        // value for a non-mobile browser.
        assertEquals("text/html" to "?0", ua["Accept"] to ua["Sec-CH-UA-Mobile"])

        assertEquals(C.WIDEVINE_UUID, Drm.scheme("com.widevine.alpha"))
        assertNull(Drm.scheme("fairplay"))
        val kodi = mutableMapOf<String, String>()
        // The Kodi properties are collected into a plain map. take then builds a DrmInfo from them
        // and removes those entries, leaving the map empty.
        Drm.fromKodi("inputstream.adaptive.license_type", "com.widevine.alpha", kodi)
        Drm.fromKodi("inputstream.adaptive.license_key", "https://lic/wv", kodi)
        assertEquals(DrmInfo(C.WIDEVINE_UUID, "https://lic/wv", emptyMap(), null), Drm.take(kodi))
        assertTrue(kodi.isEmpty())
        val json = mutableMapOf<String, String>()
        Drm.fromJson(JSONObject("""{"playready":{"license":{"server_url":"https://lic/pr"}}}"""), json)
        assertEquals(C.PLAYREADY_UUID to "https://lic/pr", Drm.take(json)!!.let { it.scheme to it.license })
        // A map that holds only ordinary headers gives no DrmInfo.
        assertNull(Drm.take(mutableMapOf("Referer" to "r")))
        val ready = """{"keys":[{"kty":"oct"}]}"""
        // A text that already holds a keys array passes through as JSON, and text that is not JSON
        // gives null.
        assertEquals(JSONObject(ready).toString(), String(Drm.clearKeyJson(ready)!!))
        assertNull(Drm.clearKeyJson("no keys here"))
        // A key that is neither hex nor base64 is skipped, not thrown.
        val good = "0123456789abcdef0123456789abcdef"
        // An object mapping key ids to keys becomes a keys array: the 32-hex-digit pair gives one
        // entry, and when no pair is usable the result is null.
        assertEquals(1, JSONObject(String(Drm.clearKeyJson("""{"$good":"$good","00":"abcde"}""")!!)).getJSONArray("keys").length())
        assertNull(Drm.clearKeyJson("""{"00":"abcde"}"""))
    }
}
