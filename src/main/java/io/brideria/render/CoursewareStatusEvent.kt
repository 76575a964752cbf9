package io.brideria.render

/** Status of a courseware render, with an optional reason and quality. */
public data class CoursewareStatusEvent(
    val url: String,
    val status: String,
    val reason: String? = null,
    val quality: String? = null,
)
