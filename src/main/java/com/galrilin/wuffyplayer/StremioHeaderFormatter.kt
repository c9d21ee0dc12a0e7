/*
 * Matches StremioPickerAction's inline lambda for joinToString; only values are URI-encoded, names
 * are not.
 */
package com.galrilin.wuffyplayer

import android.net.Uri

/** Formats one request header as the `|name=value` suffix appended to a stream URL. */
object StremioHeaderFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence = "|${it.key}=${Uri.encode(it.value)}"
}
