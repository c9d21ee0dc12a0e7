/*
 * Turns a player embed link into a direct stream link, and hands back any other link unchanged.
 * Both isEmbed and resolve look only at the part before the first '|'. The JW pattern is tried
 * before the Field59 pattern. A JW match fetches JSON metadata by the captured id. A Field59 match
 * fetches the page HTML and pulls out the m3u8 value.
 */
package com.galrilin.wuffyplayer

import org.json.JSONObject

// Разворачивает embed-плеер в прямую ссылку на поток.
//
// Поддерживаются два вида эмбедов:
//   • JW Player  — cdn.jwplayer.com/players/<id>-...
//   • Field59    — player.field59.com/v4/...
// Всё остальное не эмбед — возвращаем как есть.
object EmbedResolver {
    /**
     * Captures only the alphanumeric run before the first '-', so ".../players/Ab12Cd-xyz.js"
     * yields "Ab12Cd".
     */
    private val JW_PLAYER = Regex("""cdn\.jwplayer\.com/players/([A-Za-z0-9]+)-""")
    private val FIELD59 = Regex("""player\.field59\.com/v4/""")
    private val M3U8_IN_HTML = Regex("""\"m3u8\"\s*:\s*\"([^\"]+)\"""")

    // Проверка по одному url — без сетевых вызовов.
    fun isEmbed(url: String): Boolean {
        val u = url.substringBefore('|')
        return JW_PLAYER.containsMatchIn(u) || FIELD59.containsMatchIn(u)
    }

    // Возвращает итоговый url потока. Для эмбеда — разворачивает (или "" при
    // неудаче); для всего остального — отдаёт исходный url.
    fun resolve(url: String): String {
        val u = url.substringBefore('|')
        val jw = JW_PLAYER.find(u)
        // A link that matches both patterns is treated as JW Player.
        if (jw != null) return resolveJwPlayer(jw.groupValues[1])
        if (FIELD59.containsMatchIn(u)) return resolveField59(u)
        // Returns the full input, including any '|' suffix.
        return url
    }

    // JW Player: запрашиваем cdn.jwplayer.com/v2/media/<id> и берём первый непустой источник.
    private fun resolveJwPlayer(playerId: String): String {
        val j = PanelApi.get("https://cdn.jwplayer.com/v2/media/$playerId", 15000)
        // If the response is not a JSON object, JSONObject throws, and the exception reaches the
        // caller of resolve.
        val sources = JSONObject(j).optJSONArray("playlist")?.optJSONObject(0)
            ?.optJSONArray("sources") ?: return ""
        for (i in 0 until sources.length()) {
            val file = sources.optJSONObject(i)?.optString("file").orEmpty()
            if (file.isNotBlank()) return file
        }
        return ""
    }

    // Field59: из HTML страницы плеера достаём "m3u8":"url" и снимаем \/-экранирование JSON.
    private fun resolveField59(url: String): String {
        val html = PanelApi.get(url, 15000)
        return M3U8_IN_HTML.find(html)?.groupValues?.get(1)?.replace("\\/", "/").orEmpty()
    }
}
