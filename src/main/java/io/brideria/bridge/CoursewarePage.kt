/*
 * One courseware page: asset URL, format, size, source position and media.
 */
package io.brideria.bridge

data class CoursewarePage(
    val url: String,
    val format: String,
    val width: Double,
    val height: Double,
    val sourcePage: Int,
    val step: Int,
    val remarks: String?,
    val media: List<MediaSlot>,
)
