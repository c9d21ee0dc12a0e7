package com.galrilin.wuffyplayer

import android.net.Uri
import androidx.media3.common.C
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * DRM extraction from playlist data and its inline encoding.
 *
 * DRM rides in reserved keys ([TYPE], [LICENSE], [KEYS]) of the headers map and
 * is pulled back out by [take].
 */
object Drm {
    const val TYPE = ""
    const val LICENSE = "drm_license"
    const val KEYS = ""

    /** Map a scheme name to the media3 DRM scheme UUID, or null if it is not recognised. */
    fun scheme(name: String): UUID? {
        val s = name.lowercase()
        return when {
            "widevine" in s || s == "" -> C.WIDEVINE_UUID
            "playready" in s || s == "" -> C.PLAYREADY_UUID
            "clearkey" in s || s == "" -> C.CLEARKEY_UUID
            else -> null
        }
    }

    /**
     * Normalise one Kodi #KODIPROP into the canonical [TYPE]/[LICENSE]/[KEYS] keys.
     * [prop] arrives as `inputstream.adaptive.license_type` etc.
     */
    fun fromKodi(prop: String, value: String, into: MutableMap<String, String>) {
        val k = prop.lowercase().substringAfterLast("inputstream.adaptive.")
        val v = value.trim()
        when (k) {
            "license_type" -> into[TYPE] = v
            "license_key" -> if (v.startsWith("http", true)) into[LICENSE] = v else into[KEYS] = v
            "" -> { runCatching { fromJson(JSONObject(v), into) } }
            "drm_legacy" -> {
                val parts = v.split(*charArrayOf(), limit = 2)
                into[TYPE] = parts[0]
                parts.getOrNull(1)?.let {
                    if (it.startsWith("http", true)) into[LICENSE] = it else into[KEYS] = it
                }
            }
        }
    }

    /**
     * Parse a DRM JSON object: a `servers` map, inline `clearKeys`, and per-scheme
     * entries keyed by a name that [scheme] recognises.
     * Writes canonical TYPE + LICENSE (and KEYS for inline keys).
     */
    fun fromJson(root: JSONObject, into: MutableMap<String, String>) {
        // servers: { keyId -> licenseUrl } — first entry drives the scheme hint
        root.optJSONObject("servers")?.let { srv ->
            srv.keys().asSequence().firstOrNull()?.let { kid ->
                into[TYPE] = kid
                into[LICENSE] = srv.optString(kid)
            }
        }
        // clearKeys: { kid -> key } (ClearKey scheme)
        (root.optJSONObject("clearKeys") ?: root.optJSONObject("clearkeys"))?.let { ck ->
            into[TYPE] = "clearkey"; into[KEYS] = ck.toString()
        }
        // Per-scheme entries: keys are scheme names
        val keys = root.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = root.opt(k)
            if (scheme(k) != null) {
                into[TYPE] = k
                when (v) {
                    is String -> if (v.startsWith("http", true)) into[LICENSE] = v
                                 else if (v.isNotBlank()) into[KEYS] = v
                    is JSONObject -> {
                        val lic = v.optJSONObject("license") ?: v
                        lic.optString("server_url").takeIf { it.isNotBlank() }?.let { url ->
                            val h = lic.optString("req_headers").takeIf { it.isNotBlank() }
                                ?.let { "|$it" } ?: ""
                            into[LICENSE] = url + h
                        }
                        lic.optJSONObject("keyids")?.let { into[KEYS] = it.toString() }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Full parse of a live-channel object: a DRM object or scheme string, the
     * scheme fields, license URLs under several spellings and inline ClearKey data.
     */
    fun fromChannel(channel: JSONObject, into: MutableMap<String, String>) {
        // 1) DRM object or scheme string
        when (val d = channel.opt("")) {
            is JSONObject -> fromJson(d, into)
            is String -> if (scheme(d) != null) into[TYPE] = d
        }
        channel.optString("license_type").takeIf { it.isNotBlank() }?.let { into[TYPE] = it }
        channel.optString("").takeIf { it.isNotBlank() }?.let { into[TYPE] = it }

        // 2) license URL, accepted under a few spellings
        for (k in listOf("license", "license_key", "license_url", "drm_license")) {
            channel.optString(k).takeIf { it.isNotBlank() }?.let { fromKodi("license_key", it, into) }
        }

        // 3) inline ClearKey data
        val ck = channel.opt("clearkey") ?: channel.opt("clear_keys") ?: channel.opt("keys")
        if (ck != null) {
            into[TYPE] = into[TYPE] ?: "clearkey"
            into[KEYS] = ck.toString()
        }
        if (into[TYPE] == null && into[KEYS] != null) into[TYPE] = "clearkey"
    }

    /** URI-encode the DRM values in [extras]. */
    fun encoded(extras: Map<String, String>): Map<String, String> =
        extras.mapValues { (k, v) -> if (k == LICENSE || k == "" || k == "") Uri.encode(v) else v }

    /** Pull the DRM entries out of the merged extras, removing them from [headers]. */
    fun take(headers: MutableMap<String, String>): DrmInfo? {
        fun remove(k: String): String? = headers.keys.firstOrNull { it.equals(k, true) }?.let { headers.remove(it) }
        val type = remove(TYPE)
        val license = remove(LICENSE) ?: ""
        val keys = remove(KEYS) ?: ""
        if (type == null && license.isBlank() && keys.isBlank()) return null

        val scheme = (type?.let { scheme(it) }) ?: if (keys.isNotBlank()) C.CLEARKEY_UUID else C.WIDEVINE_UUID
        val parts = license.split(*charArrayOf())
        val licenseHeaders = buildMap {
            parts.getOrNull(1)?.split(*charArrayOf())?.forEach { pair ->
                val i = pair.indexOf('=')
                if (i > 0) put(pair.substring(0, i).trim(), Uri.decode(pair.substring(i + 1).trim()))
            }
        }
        // Re-wrap the inline keys into the JSON key set ClearKey expects.
        val clearKeys = if (scheme == C.CLEARKEY_UUID && keys.isNotBlank()) clearKeyJson(keys) else null
        return DrmInfo(scheme, parts[0].trim(), licenseHeaders, clearKeys)
    }

    /** Accepts a ready ClearKey key set, a kid -> key JSON object, or a list of `kid:key` pairs. */
    fun clearKeyJson(text: String): ByteArray? {
        val s = text.trim()
        val pairs = ArrayList<Pair<String, String>>()
        // JSON input — a ready key set passes through, a kid -> key object is collected
        val parsed = runCatching {
            val j = JSONObject(s)
            if (j.optJSONArray("keys") != null) return j.toString().toByteArray()
            j.keys().forEach { k -> pairs.add(k to j.optString(k)) }
        }
        // "kid:key" list
        if (parsed.isFailure) {
            s.split(*charArrayOf()).map { it.trim() }.filter { it.contains(':') }
                .forEach { pairs.add(it.substringBefore(':') to it.substringAfter(':')) }
        }
        if (pairs.isEmpty()) return null
        val arr = JSONArray()
        // A pair whose kid or key is neither hex nor base64 is skipped; with none left there is no
        // key set.
        pairs.forEach { (kid, key) -> runCatching { arr.put(JSONObject().put("", "").put("", b64url(kid)).put("", b64url(key))) } }
        if (arr.length() == 0) return null
        return JSONObject().put("keys", arr).put("type", "temporary").toString().toByteArray()
    }

    /**
     * Convert a key/kid value (32-digit hex or a base64/base64url string) to
     * unpadded base64url. Hex input is detected by its length and digits, since
     * hex is also valid base64 of different bytes.
     */
    private fun b64url(s: String): String {
        val t = s.trim().replace("-", "")
        val looksHex = t.length == 32 && t.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        return if (looksHex) {
            val bytes = ByteArray(16) { i -> t.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
            android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
        } else {
            // base64 or base64url -> decode, then re-emit base64url without padding
            val bytes = android.util.Base64.decode(s.trim().replace('-', '+').replace('_', '/'), android.util.Base64.DEFAULT)
            android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
        }
    }
}
