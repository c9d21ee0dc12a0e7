/*
 * A no-argument action that first marks the tile as playing on DeviceStatus. It then starts
 * PlayerActivity, passing the tile url as "url" and links as "sources".
 */
package com.galrilin.wuffyplayer

import android.content.Intent

internal class OpenTileAction(
    private val tile: Tile,
    private val activity: MainActivity,
    private val links: ArrayList<String>,
) : () -> Unit {
    override fun invoke() {
        DeviceStatus.playing(tile.title, tile.image)
        activity.startActivity(
            Intent(activity, PlayerActivity::class.java)
                .putExtra("url", tile.url)
                .putStringArrayListExtra("sources", links)
        )
    }
}
