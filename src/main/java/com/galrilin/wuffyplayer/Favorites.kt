/*
 * Keeps favourite tiles as one JSON array under "list" in the "favorites" preferences. Tiles are
 * matched by key(). load reads storage once into a mutable cache. After that, every read and
 * toggle works on that same list. toggle changes the cache, rewrites the whole array and bumps
 * version.
 */
package com.galrilin.wuffyplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Локальное избранное: тайлы сохраняем целиком в SharedPreferences (JSON).
object Favorites {
    private const val PREF = "favorites"

    // Три категории избранного, в порядке вывода на вкладке.
    const val CHANNELS = "channels"
    const val MOVIES = "movies"
    const val SHOWS = "series"
    private val ORDER = listOf(CHANNELS, MOVIES, SHOWS)
    /**
     * Once set, this is never cleared, so later loads skip storage. It is the same object that
     * toggle changes in place.
     */
    private var cache: MutableList<Tile>? = null

    // Куда тайл попадает в избранном. null — в избранное не добавляется.
    fun group(t: Tile): String? = when {
        // The live check comes first, so a "series" tile whose stremioType is "tv" counts as a
        // channel.
        t.kind == "live" || t.stremioType == "tv" -> CHANNELS
        t.kind == "series" -> SHOWS
        t.kind == "movie" -> MOVIES
        else -> null
    }

    /**
     * A tile with no stremioId, no url and itemId ≤ 0 has an empty key and cannot be added.
     */
    fun canAdd(t: Tile): Boolean = group(t) != null && key(t).isNotEmpty()

    fun list(c: Context): List<Tile> = load(c)

    // Группы со своим списком (пустые выбрасываем) — в порядке вывода на вкладке.
    fun groups(tiles: List<Tile>): List<Pair<String, List<Tile>>> =
        ORDER.mapNotNull { g -> tiles.filter { group(it) == g }.takeIf { it.isNotEmpty() }?.let { g to it } }

    fun has(c: Context, t: Tile): Boolean = load(c).any { key(it) == key(t) }

    // Возвращает итоговое состояние: true — добавлен в избранное.
    fun toggle(c: Context, t: Tile): Boolean {
        val list = load(c)
        // Removes every entry with the same key. If anything was removed, the call counts as a
        // removal, otherwise as an add.
        val removed = list.removeAll { key(it) == key(t) }
        val added = !removed
        // У каналов itemId не сохраняем.
        if (added) list.add(
            t.copy(
                itemId = if (t.kind == "live") 0 else t.itemId,
                episodes = emptyList(),
                streams = emptyList(),
            )
        )
        // Bumped on both add and remove.
        version++
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        // apply() writes in the background, while the cache already holds the new list.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("list", arr.toString()).apply()
        return added
    }

    private fun load(c: Context): MutableList<Tile> {
        cache?.let { return it }
        val list = ArrayList<Tile>()
        // If the stored text is not a valid array, the parse fails, and the list stays as built so
        // far, usually empty.
        runCatching {
            val arr = JSONArray(
                c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("list", null) ?: "[]")
            for (i in 0 until arr.length())
                arr.optJSONObject(i)?.let { list.add(fromJson(it)) }
        }
        cache = list
        return list
    }

    // Ключ: stremioId, иначе url, иначе номер item.
    fun key(t: Tile): String = t.stremioId.ifEmpty { t.url }.ifEmpty { if (t.itemId > 0) "item:${t.itemId}" else "" }

    /**
     * Episodes and streams are not written.
     */
    fun toJson(t: Tile): JSONObject = JSONObject()
        .put("kind", t.kind).put("title", t.title).put("image", t.image).put("backdrop", t.backdrop)
        .put("description", t.description).put("url", t.url).put("stype", t.stremioType)
        .put("sid", t.stremioId).put("addon", t.addonBase).put("year", t.year)
        .put("rating", t.rating).put("genre", t.genre).put("item", t.itemId)
        .put("trailers", JSONArray(t.trailers)).put("parental", t.parental)

    fun fromJson(o: JSONObject): Tile {
        val tr = o.optJSONArray("trailers")
        val trailers = if (tr != null) (0 until tr.length()).map { tr.optString(it) } else emptyList()
        // A missing "kind" reads back as "live", and a missing "item" reads back as 0.
        return Tile(
            kind = o.optString("kind", "live"),
            title = o.optString("title"),
            image = o.optString("image"),
            backdrop = o.optString("backdrop"),
            description = o.optString("description"),
            year = o.optString("year"),
            rating = o.optString("rating"),
            genre = o.optString("genre"),
            url = o.optString("url"),
            itemId = o.optInt("item"),
            stremioType = o.optString("stype"),
            stremioId = o.optString("sid"),
            addonBase = o.optString("addon"),
            trailers = trailers,
            parental = o.optBoolean("parental"),
        )
    }

    // Версия списка: растёт при каждом изменении избранного.
    var version = 0
        private set
}
