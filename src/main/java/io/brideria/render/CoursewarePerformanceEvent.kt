package io.brideria.render

/** Timing sample for one phase of a courseware render. */
public data class CoursewarePerformanceEvent(
    val url: String,
    val phase: String,
    val durationMs: Long,
    val width: Int? = null,
    val height: Int? = null,
    val quality: String? = null,
)
