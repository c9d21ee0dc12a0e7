/*
 * Talks to the panel at BuildConfig.PANEL_URL and to the Stremio addons the feed lists. parse
 * turns the panel's home JSON into a Home; the load functions fetch playlists, catalogs, metas and
 * sources, all through PanelApi.get. The setting wuffy.panel (system property) or WUFFY_PANEL
 * (environment) points the app at another panel, such as the stand-in on this machine.
 */
package com.galrilin.wuffyplayer

import android.graphics.Color
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Besides the fetches, this object keeps two pieces of process-wide state: the panel time zone
 * that parse updates, and the parsed-playlist cache.
 */
object HomeApi {

    /** The panel set on this machine, or "" for the built-in one. */
    val local: String
        get() = (System.getProperty("wuffy.panel") ?: System.getenv("WUFFY_PANEL")).orEmpty().trimEnd('/')

    /**
     * The result always ends in one "/" because trailing slashes are trimmed first, so callers
     * append "home.php" or "item.php?…" directly.
     */
    val base: String get() = local.ifEmpty { BuildConfig.PANEL_URL.trimEnd('/') } + "/"

    /** With a local panel set, a fixed address keeps its path but goes to that panel. */
    fun route(address: String): String {
        // With no local panel, or an address already on it, the address is returned unchanged.
        if (local.isEmpty() || address.startsWith(local)) return address
        val u = Uri.parse(address)
        // Only http and https addresses are redirected; any other scheme passes through as given.
        if (u.scheme != "http" && u.scheme != "https") return address
        // Only the encoded path and query are kept: an address with path /img/a.png and query s=1
        // becomes local + "/img/a.png?s=1", losing its host, port and fragment.
        return local + (u.encodedPath ?: "") + (u.encodedQuery?.let { "?$it" } ?: "")
    }

    /** The panel's time zone, for release times. */
    @Volatile var zone: TimeZone = TimeZone.getDefault()

    fun fetchVersion(device: String): String =
        PanelApi.get(base + "version.php?d=" + Uri.encode(device) + Lock.param(false)).trim()

    fun fetchRaw(): String = PanelApi.get(base + "home.php" + Lock.param(true))

    /**
     * U+FE0F is the Unicode emoji presentation selector; removing it lets a group written with or
     * without it match the same hidden name.
     */
    fun cleanGroup(s: String): String = s.replace("\uFE0F", "").trim()

    /**
     * JSONObject throws on text that is not a JSON object, so a bad feed throws out of parse.
     * Parsing also changes the shared zone as a side effect.
     */
    fun parse(raw: String): Home {
        val root = JSONObject(raw)
        val a = root.optJSONObject("app") ?: JSONObject()
        // A blank or missing timezone keeps the previous zone; Java's TimeZone.getTimeZone returns
        // GMT for an id it does not know.
        a.optString("timezone").takeIf { it.isNotBlank() }?.let { zone = TimeZone.getTimeZone(it) }
        // Every look field has a default, so a feed with no "app" object still yields a full
        // AppInfo: name "Wuffy Player", cyan accent, a 60 % dim and an open menu on the left.
        val app = AppInfo(
            name = a.optString("name", "Wuffy Player"),
            accent = color(a.optString("accent"), 0xFF00E5FF.toInt()),
            notice = a.optString("notice"),
            bgColor = color(a.optString("bg_color"), Color.parseColor("#0B0B10")),
            menuColor = color(a.optString("menu_color"), Color.parseColor("#0F141E")),
            menuPosition = a.optString("menu_position", "left"),
            background = a.optString("background"),
            backgroundDim = a.optInt("background_dim", 60),
            logo = a.optString("logo"),
            lock = a.optString("lock"),
            lockRemember = a.optBoolean("lock_remember", true),
            parentalOn = a.optBoolean("parental"),
            parentalPin = a.optString("parental_pin"),
            menuStyle = a.optString("menu_style", "open"),
        )
        // Categories are parsed recursively, because category() maps its own "children" array
        // through itself.
        val categories = objects(root.optJSONArray("categories")).map(::category)
        val menu = objects(root.optJSONArray("menu")).map { o ->
            SideEntry(o.optString("title"), o.optString("icon"), o.optInt("category"),
                o.optJSONObject("tile")?.let(Favorites::fromJson), o.optString("icon_image"), o.optString("row_title"))
        }
        // A feed without an "update" or "intro" object gives null for that field, which
        // MainActivity checks before offering an update or playing an intro.
        val update = root.optJSONObject("update")?.let {
            AppUpdate(it.optLong("code"), it.optString("name"), it.optString("pkg"), it.optString("url"),
                it.optString("notes"), it.optBoolean("force"))
        }
        val intro = root.optJSONObject("intro")?.let {
            Intro(it.optString("type"), it.optString("url"), it.optInt("seconds", 5), it.optBoolean("skip", true))
        }
        val messages = objects(root.optJSONArray("messages")).map {
            PanelMessage(it.optInt("id"), it.optString("title"), it.optString("text"), it.optString("style"),
                it.optString("image"), it.optBoolean("every_open"), it.optInt("seconds"))
        }
        // home_page defaults to true and locked defaults to false, so a feed that omits them is
        // shown unlocked.
        return Home(app, objects(root.optJSONArray("addons")).map(::addon), categories, root.optJSONObject("ads"),
            root.optString("menu_mode"), menu, root.optBoolean("pages"), update, root.optBoolean("home_page", true),
            intro, messages, root.optBoolean("locked"))
    }

    /**
     * Color.parseColor throws on an empty or malformed string, so either case gives the fallback
     * colour.
     */
    private fun color(s: String, fallback: Int) = runCatching { Color.parseColor(s) }.getOrDefault(fallback)

    /**
     * Array elements that are not objects are dropped rather than turned into empty objects.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    /**
     * Blank entries are dropped, so an empty hide list and a list of blanks both become an empty
     * set.
     */
    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }

    /**
     * The home flag defaults to true, so a category appears on the home screen unless the feed
     * sets "home": false.
     */
    private fun category(o: JSONObject): Category = Category(
        id = o.optInt("id"), title = o.optString("title"), icon = o.optString("icon"),
        kind = o.optString("kind"), style = o.optString("style"), quick = o.optBoolean("quick"),
        items = objects(o.optJSONArray("items")).map(Favorites::fromJson), url = o.optString("url"),
        hide = strings(o.optJSONArray("hide")).map(::cleanGroup).toSet(), addon = o.optString("addon"),
        catalogType = o.optString("catalog_type"), catalogId = o.optString("catalog_id"),
        catalogs = objects(o.optJSONArray("catalogs")).map {
            CatalogRef(it.optString("addon"), it.optString("type"), it.optString("id"), it.optString("title"))
        },
        home = o.optBoolean("home", true), parental = o.optBoolean("parental"),
        lockGroups = strings(o.optJSONArray("lock_groups")).toSet(), iconImage = o.optString("icon_image"),
        children = objects(o.optJSONArray("children")).map(::category),
    )

    /**
     * The trailing slash is trimmed before the suffix is removed, so "X/manifest.json/" and
     * "X/manifest.json" both become "X". Streams and meta default to on and subtitles to off.
     */
    private fun addon(o: JSONObject): Addon {
        val base = o.optString("base").trimEnd('/').removeSuffix("/manifest.json")
        return Addon(o.optString("name"), base, o.optBoolean("streams", true), o.optBoolean("meta", true),
            o.optBoolean("subtitles"), strings(o.optJSONArray("types")).toSet(), strings(o.optJSONArray("prefixes")))
    }

    /** The panel's cast, trailers and texts for a panel title; the same tile when it has none. */
    fun panelExtras(tile: Tile, addons: List<Addon>): Tile {
        // A tile with no positive panel id makes no request.
        if (tile.itemId <= 0) return tile
        // Nothing here catches a failed fetch or a parse error, so they reach the caller.
        val o = JSONObject(PanelApi.get(base + "item.php?id=${tile.itemId}" + Lock.param(false)))
        val more = Favorites.fromJson(o)
        // Each field falls back to the tile's own value when the panel's answer is blank or empty.
        return tile.copy(
            description = more.description.ifBlank { tile.description },
            backdrop = more.backdrop.ifBlank { tile.backdrop },
            year = more.year.ifBlank { tile.year }, rating = more.rating.ifBlank { tile.rating },
            genre = more.genre.ifBlank { tile.genre },
            trailers = more.trailers.ifEmpty { tile.trailers },
            cast = people(o.optJSONArray("cast")).ifEmpty { tile.cast },
        )
    }

    private fun people(arr: JSONArray?): List<Person> = objects(arr).map {
        // The role is taken from "role" first, then from "character".
        Person(it.optString("name"), it.optString("role", it.optString("character")), it.optString("photo"))
    }

    /**
     * Panel episodes carry their own playable url and an empty last field, while addon episodes
     * from loadMeta carry an id and an empty url.
     */
    fun loadPanelEpisodes(itemId: Int): List<Episode> {
        val o = JSONObject(PanelApi.get(base + "episodes.php?id=$itemId" + Lock.param(false)))
        return objects(o.optJSONArray("episodes")).map {
            Episode(it.optInt("season"), it.optInt("episode"), it.optString("title"), it.optString("description"),
                it.optString("image"), it.optString("url"), "")
        }
    }

    /**
     * An empty types set or prefixes list accepts everything. With prefixes ["tt"], the id "tt123"
     * fits and "kitsu:1" does not.
     */
    private fun fits(a: Addon, type: String, id: String) =
        (a.types.isEmpty() || type in a.types) && (a.prefixes.isEmpty() || a.prefixes.any { id.startsWith(it) })

    /** The addon's meta for the tile, and its episodes for a series. */
    fun loadMeta(tile: Tile, addons: List<Addon>): Pair<Tile, List<Episode>> {
        // A tile with no Stremio type is looked up under its kind.
        val type = tile.stremioType.ifBlank { tile.kind }
        // The tile's own addon is moved to the front. sortedBy is stable, so the rest keep their
        // feed order.
        val order = addons.filter { it.meta && fits(it, type, tile.stremioId) }
            .sortedBy { if (it.base == tile.addonBase.trimEnd('/')) 0 else 1 }
        // The first addon that returns a "meta" object wins; a failed request, a bad body or a
        // missing meta moves on to the next addon.
        for (a in order) {
            val m = runCatching {
                JSONObject(PanelApi.get("${a.base}/meta/$type/${Uri.encode(tile.stremioId)}.json")).optJSONObject("meta")
            }.getOrNull() ?: continue
            val (info, about) = times(m)
            // genres is replaced even when the answer has none, unlike genre and the other fields,
            // which fall back to the tile's values.
            val full = tile.copy(
                title = m.optString("name").ifBlank { tile.title },
                image = m.optString("poster").ifBlank { tile.image },
                backdrop = m.optString("background").ifBlank { tile.backdrop },
                description = about.ifBlank { tile.description },
                year = info.ifBlank { tile.year },
                rating = m.optString("imdbRating").ifBlank { tile.rating },
                genres = strings(m.optJSONArray("genres")),
                genre = strings(m.optJSONArray("genres")).take(2).joinToString(", ").ifBlank { tile.genre },
                trailers = objects(m.optJSONArray("trailers")).map { it.optString("source") }.filter { it.isNotBlank() }
                    .ifEmpty { tile.trailers },
                cast = strings(m.optJSONArray("cast")).map { Person(it, "", "") }.ifEmpty { tile.cast },
            )
            // The episode number falls back to "number" and the title to "name". Videos with
            // season 0 or no season are dropped.
            val episodes = objects(m.optJSONArray("videos")).map {
                Episode(it.optInt("season"), it.optInt("episode", it.optInt("number")),
                    it.optString("title", it.optString("name")), it.optString("overview"),
                    it.optString("thumbnail"), "", it.optString("id"))
            }.filter { it.season > 0 }
            return full to episodes
        }
        // If no addon answered, the tile comes back unchanged with no episodes.
        return tile to emptyList()
    }

    /** Asks every stream addon for the title; each addon's answer goes to onBatch as it lands. */
    fun loadSources(type: String, id: String, addons: List<Addon>,
                    onBatch: (List<Source>) -> Unit = SourcesLoadedHandler): List<Source> {
        val all = ArrayList<Source>()
        // Addons are asked one after another on the calling thread, so a slow addon delays every
        // later batch.
        for (a in addons.filter { it.streams && fits(it, type, id) }) {
            // One addon's failure only empties its own batch; the loop goes on to the next addon.
            val batch = runCatching {
                val o = JSONObject(PanelApi.get("${a.base}/stream/$type/${Uri.encode(id)}.json"))
                objects(o.optJSONArray("streams")).mapNotNull { s ->
                    val url = s.optString("url").ifBlank { return@mapNotNull null }
                    // LinkedHashMap keeps the request headers in the order the addon listed them.
                    val headers = LinkedHashMap<String, String>()
                    s.optJSONObject("behaviorHints")?.optJSONObject("proxyHeaders")?.optJSONObject("request")
                        ?.let { h -> h.keys().forEach { headers[it] = h.optString(it) } }
                    // The name and title are joined with a space and newlines flattened: name
                    // "A\n1080p" and title "x" give "A 1080p x".
                    val title = listOf(s.optString("name"), s.optString("title")).filter { it.isNotBlank() }
                        .joinToString(" ").replace('\n', ' ')
                    Source(a.name, title, url, headers)
                }
            }.getOrDefault(emptyList())
            // Empty batches are neither reported nor added, and onBatch runs on the thread that
            // called loadSources.
            if (batch.isNotEmpty()) { all += batch; onBatch(batch) }
        }
        return all
    }

    /** Every subtitle addon's tracks for the title, asked as its streams are. */
    fun loadSubtitles(type: String, id: String, addons: List<Addon>): List<SubtitleTrack> =
        addons.filter { it.subtitles && fits(it, type, id) }.flatMap { a ->
            runCatching {
                // Each subtitle addon is asked in turn; a failure counts as no tracks, and entries
                // without a url are dropped.
                val o = JSONObject(PanelApi.get("${a.base}/subtitles/$type/${Uri.encode(id)}.json"))
                objects(o.optJSONArray("subtitles")).filter { it.optString("url").isNotBlank() }
                    .map { SubtitleTrack(it.optString("url"), it.optString("lang"), a.name) }
            }.getOrDefault(emptyList())
        }

    /** A linked list category, as its groups and their channel tiles. */
    fun loadList(cat: Category): List<Pair<String, List<Tile>>> =
        loadPlaylist(cat.url, cat.hide).map { s -> s.title to s.channels.map(::channelTile) }

    /**
     * A channel that is itself a list becomes a "playlist" tile, which MainActivity.go opens as a
     * channel list rather than playing it.
     */
    private fun channelTile(ch: Channel) =
        Tile(kind = if (ch.list) "playlist" else "live", title = ch.name, image = ch.logo, description = ch.info, url = ch.url)

    /** A category's addon catalogs, as one titled row each. */
    fun loadCatalogs(cat: Category): List<Pair<String, List<Tile>>> {
        // Without explicit catalogs, a category naming one addon gets a single row titled after
        // the category; a category with neither gets no rows.
        val refs = cat.catalogs.ifEmpty {
            if (cat.addon.isBlank()) emptyList() else listOf(CatalogRef(cat.addon, cat.catalogType, cat.catalogId, cat.title))
        }
        // Unlike loadMeta and loadSources, a failing catalog here is not caught, so one bad
        // catalog throws out of the whole call.
        return refs.map { r ->
            val base = r.addon.trimEnd('/').removeSuffix("/manifest.json")
            val o = JSONObject(PanelApi.get("$base/catalog/${r.type}/${Uri.encode(r.id)}.json"))
            r.title to metas(o.optJSONArray("metas"), base)
        }
    }

    /** A meta's info line and description, with their times in the app's zone. */
    private fun times(m: JSONObject) = LiveTime.fix(m.optString("releaseInfo"), m.optString("description"), m.optString("released"))

    /**
     * The type "series" maps to series and "tv" to live; any other type, including blank, becomes
     * movie.
     */
    private fun metas(arr: JSONArray?, addon: String): List<Tile> = objects(arr).map { m ->
        val type = m.optString("type")
        val (info, about) = times(m)
        Tile(kind = if (type == "series") "series" else if (type == "tv") "live" else "movie",
            title = m.optString("name"), image = m.optString("poster"), backdrop = m.optString("background"),
            description = about, year = info,
            rating = m.optString("imdbRating"), stremioType = type, stremioId = m.optString("id"), addonBase = addon)
    }

    /**
     * Parsed playlists are cached per url for the life of the process, and the full list is cached
     * before any hiding, so one copy serves every hide set.
     */
    private val lists = ConcurrentHashMap<String, List<Section>>()

    fun loadPlaylist(url: String, hide: Set<String>): List<Section> {
        // The lookup and the store are separate steps, so two threads missing the same url may
        // both fetch it, and the later store replaces the earlier one.
        val all = lists[url] ?: PanelApi.parseList(PanelApi.get(url)).also { lists[url] = it }
        // Groups are compared after cleanGroup, matching the cleaned hide sets built in
        // category().
        return all.filter { cleanGroup(it.title) !in hide }
    }

    /** Loads every list ahead of a search, in the background. */
    fun warmLists(lists: Map<String, Set<String>>) {
        // contains always answers false, so no channel is kept and onBatch gets nothing; the run
        // only fills the playlist cache, with SearchAllChannels as the alive check.
        Thread { runCatching { searchChannels(lists, { false }, SearchAllChannels) {} } }.start()
    }

    /**
     * The channels of every list (url to hidden groups) whose name matches, one batch per list,
     * until alive turns false.
     */
    fun searchChannels(lists: Map<String, Set<String>>, contains: (String) -> Boolean, alive: () -> Boolean,
                       onBatch: (List<Tile>) -> Unit) {
        // Lists are loaded one at a time, and alive is checked before each one.
        for ((url, hide) in lists) {
            if (!alive()) return
            // A list that fails to load counts as empty; list entries are excluded and only
            // playable channels are matched.
            val hits = runCatching { loadPlaylist(url, hide) }.getOrDefault(emptyList())
                .flatMap { it.channels }.filter { !it.list && contains(it.name) }.map(::channelTile)
            // alive is checked again after the load, which may be slow, so a search that has ended
            // gets no late batch.
            if (hits.isNotEmpty() && alive()) onBatch(hits)
        }
    }

    /** The addons' catalog search: live tiles, movies and shows. */
    internal fun search(q: String, addons: List<Addon>): SearchActivity.Results {
        val found = ArrayList<Tile>()
        // Each meta addon is asked for movie, series and tv in turn, skipping types it does not
        // declare; an empty types set means all three are asked.
        for (a in addons.filter { it.meta }) for (type in listOf("movie", "series", "tv")) {
            if (a.types.isNotEmpty() && type !in a.types) continue
            runCatching {
                JSONObject(PanelApi.get("${a.base}/catalog/$type/search/search=${Uri.encode(q)}.json"))
            }.getOrNull()?.let { found += metas(it.optJSONArray("metas"), a.base) }
        }
        // Live results go to the constructor's third argument, and movies and shows are set
        // afterwards; results of any other type are dropped.
        return SearchActivity.Results(emptyList(), emptyList(), found.filter { it.stremioType == "tv" }).apply {
            movies = found.filter { it.stremioType == "movie" }
            shows = found.filter { it.stremioType == "series" }
        }
    }

    /** A person's movies and shows, newest first, from the panel. */
    fun filmography(name: String): Pair<List<Tile>, List<Tile>> {
        val o = JSONObject(PanelApi.get(base + "person.php?name=" + Uri.encode(name) + Lock.param(false)))
        // Sorting uses the first four characters of the year: "2019–2021" sorts as 2019, and an
        // unparsable or blank year sorts as 0, last.
        val newest = compareByDescending<Tile> { it.year.take(4).toIntOrNull() ?: 0 }
        return objects(o.optJSONArray("movies")).map(Favorites::fromJson).sortedWith(newest) to
            objects(o.optJSONArray("shows")).map(Favorites::fromJson).sortedWith(newest)
    }
}
