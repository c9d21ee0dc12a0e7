/*
 * A Coil listener that acts only when the image load succeeds, by hiding the given TextView.
 * Start, cancel and error leave the text as it is.
 */
package com.galrilin.wuffyplayer

import android.view.View
import android.widget.TextView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Hides a tile's title text once the tile's image has loaded over it.
 */
class TileImageListener(private val view: TextView) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // INVISIBLE rather than GONE keeps the text's space in layout, so the tile does not change
        // size.
        view.visibility = View.INVISIBLE
    }

    override fun onStart(request: ImageRequest) {}

    override fun onCancel(request: ImageRequest) {}

    override fun onError(request: ImageRequest, result: ErrorResult) {}
}
