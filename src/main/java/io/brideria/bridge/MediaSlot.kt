package io.brideria.bridge

/** One placed media item on a page. */
data class MediaSlot(
    val mediaId: String,
    val type: String,
    val url: String,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val poster: String?,
)
