/*
 * Courseware file: id, optional title, source type and ordered pages.
 */
package io.brideria.bridge

data class CoursewarePayload(
    val fileId: String,
    val title: String?,
    val sourceType: String,
    val pages: List<CoursewarePage>,
)
