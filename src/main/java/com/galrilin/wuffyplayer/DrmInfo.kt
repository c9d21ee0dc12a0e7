package com.galrilin.wuffyplayer

import java.util.UUID

/** Decoded inline DRM for one item. */
data class DrmInfo(
    val scheme: UUID,
    val license: String,
    val licenseHeaders: Map<String, String>,
    val clearKeys: ByteArray?,
)
