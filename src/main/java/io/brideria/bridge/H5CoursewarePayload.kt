/*
 * Id, HTML URL and optional title of one H5 courseware entry.
 */
package io.brideria.bridge

data class H5CoursewarePayload(val fileId: String, val url: String, val title: String?)
