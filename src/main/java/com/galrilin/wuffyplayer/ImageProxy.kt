/*
 * Coil interceptor that decides for each request whether to swap the image source for a proxy
 * address. The request proceeds untouched if its data is not a String or Uri, its scheme is not
 * http or https, it already points at the proxy, or it lacks a positive pixel width and height.
 * The proxy check also keeps a rewritten URL from being proxied a second time.
 */
package com.galrilin.wuffyplayer

import android.net.Uri

import coil.intercept.Interceptor
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.size.Dimension

import java.net.URLEncoder

// Routes http(s) image loads through the weserv proxy, resized to the target pixel size
object ImageProxy : Interceptor {
  private const val PROXY = "images.weserv.nl"

  override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
    val req = chain.request
    val u = when (val d = req.data) { is String -> d; is Uri -> d.toString(); else -> return chain.proceed(req) }
    if (!(u.startsWith("http://") || u.startsWith("https://"))) return chain.proceed(req)
    if (u.contains(PROXY)) return chain.proceed(req)
    val w = (chain.size.width  as? Dimension.Pixels)?.px ?: return chain.proceed(req)
    val h = (chain.size.height as? Dimension.Pixels)?.px ?: return chain.proceed(req)
    if (w <= 0 || h <= 0) return chain.proceed(req)
    // Percent-encoding keeps the original URL's own query string inside the url parameter instead
    // of merging it into the proxy query.
    val enc = URLEncoder.encode(u, "UTF-8")
    val prox = "https://$PROXY/?url=$enc&w=$w&h=$h&fit=inside&we"
    return chain.proceed(req.newBuilder().data(HomeApi.route(prox)).build())
  }
}
