/*
 * Shows a remote icon in an ImageView through Coil, with an optional emoji view as the fallback
 * when the URL is blank or the load fails. A call first cancels any pending load and clears the
 * view. It then either hides the image and shows the emoji, or shows a rounded, transparent frame
 * and queues an asynchronous request. That request's listener picks the scale type from the loaded
 * drawable's proportions, or swaps back to the emoji on error.
 */
package com.galrilin.wuffyplayer

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView

import coil.Coil
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.util.CoilUtils

object IconPicture {
  fun show(img: ImageView, url: String, emoji: View? = null) {
    // Cancel the earlier request first so that its late result cannot overwrite this one.
    CoilUtils.dispose(img)
    img.setImageDrawable(null)
    if (url.isBlank()) { img.visibility = View.GONE; emoji?.visibility = View.VISIBLE; return }
    img.visibility = View.VISIBLE; emoji?.visibility = View.INVISIBLE
    img.scaleType = ImageView.ScaleType.FIT_CENTER
    img.background = GradientDrawable().apply {
      // Converts 7dp to pixels: at density 2.0 the radius is 14px, and clipToOutline below clips
      // the picture to it.
      cornerRadius = 7 * img.resources.displayMetrics.density
      setColor(Color.TRANSPARENT)
    }
    img.clipToOutline = true

    val imageLoader: ImageLoader = Coil.imageLoader(img.context)
    val request = ImageRequest.Builder(img.context)
      .data(url)
      .target(img)
      .crossfade(true)
      .listener(object : ImageRequest.Listener {
        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
          val w = result.drawable.intrinsicWidth
          val h = result.drawable.intrinsicHeight
          // Near-square images fill the view, others are fitted inside
          img.scaleType = when {
            w <= 0 || h <= 0 -> ImageView.ScaleType.FIT_CENTER
            (w.toFloat() / h.toFloat()) in 0.75f..1.34f -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
          }
        }
        override fun onError(request: ImageRequest, result: ErrorResult) {
          img.visibility = View.GONE; emoji?.visibility = View.VISIBLE
        }
        override fun onCancel(request: ImageRequest) {}
        override fun onStart(request: ImageRequest) {}
      })
      .build()
    imageLoader.enqueue(request)
  }
}
