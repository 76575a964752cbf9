package io.brideria.render

/**
 * Bitmap size for a courseware raster (no Android deps).
 *
 * [capped] tells whether the size was clamped below the requested one.
 */
internal data class CoursewareRasterSize(
    val width: Int,
    val height: Int,
    val capped: Boolean,
)
