/*
 * Reads courseware state out of a frame JSONObject. Per-page details come from the data object of
 * the first layer typed "courseware", while the file list, board ids and remarks come from
 * session.workspace. Every getter accepts a null frame or missing keys and falls back to 0, an
 * empty string, an empty collection or null. Per-file lookups go through getCoursewareFile, which
 * matches on file_id.
 */
package io.brideria.bridge

import org.json.JSONArray
import org.json.JSONObject

object CoursewareRead {

    fun isWebViewRenderMode(mode: String?): Boolean {
        // Only the exact lowercase "webview" counts.
        return mode == "webview"
    }

    /**
     * Returns the data object of the first courseware layer, ignoring any later ones; it is null
     * if that layer lacks data.
     */
    fun getCoursewareLayer(frame: JSONObject?): JSONObject? {
        val layers = frame?.optJSONArray("layers") ?: return null
        for (index in 0 until layers.length()) {
            val layer = layers.optJSONObject(index) ?: continue
            if (layer.optString("type") == "courseware") {
                return layer.optJSONObject("data")
            }
        }
        return null
    }

    fun hasWebViewCourseware(frame: JSONObject?): Boolean {
        val courseware = getCoursewareLayer(frame) ?: return false
        // Both conditions are needed: the webview render mode and a non-blank webview_url.
        return isWebViewRenderMode(courseware.optString("render_mode", null)) &&
            courseware.optString("webview_url", "").isNotBlank()
    }

    fun getPageCount(frame: JSONObject?): Int {
        val courseware = getCoursewareLayer(frame) ?: return 0
        // A positive page_count wins; otherwise a non-blank image_url counts as one page, and
        // anything else as zero.
        val explicit = courseware.optInt("page_count", 0)
        if (explicit > 0) return explicit
        return if (courseware.optString("image_url", "").isBlank()) 0 else 1
    }

    fun getPageIndex(frame: JSONObject?): Int {
        // Defaults to 0 and is not checked against the page count.
        return getCoursewareLayer(frame)?.optInt("page_index", 0) ?: 0
    }

    fun getCurrentFileId(frame: JSONObject?): String {
        return getCoursewareLayer(frame)?.optString("resource_id", "") ?: ""
    }

    fun getCoursewareFiles(frame: JSONObject?): JSONArray {
        return frame
            ?.optJSONObject("session")
            ?.optJSONObject("workspace")
            ?.optJSONArray("courseware_files")
            ?: JSONArray()
    }

    fun getCoursewareFile(frame: JSONObject?, fileId: String): JSONObject? {
        val files = getCoursewareFiles(frame)
        for (index in 0 until files.length()) {
            val file = files.optJSONObject(index) ?: continue
            // The first file with a matching file_id wins.
            if (file.optString("file_id") == fileId) return file
        }
        return null
    }

    fun getFileBoardList(frame: JSONObject?, fileId: String): List<String> =
        stringList(getCoursewareFile(frame, fileId)?.optJSONArray("board_ids"))

    fun getThumbnailImages(frame: JSONObject?, fileId: String): List<String> =
        stringList(getCoursewareFile(frame, fileId)?.optJSONArray("page_urls"))

    fun getPPTRemarks(frame: JSONObject?, fileId: String): List<String> {
        val remarks = frame
            ?.optJSONObject("session")
            ?.optJSONObject("workspace")
            ?.optJSONObject("board_remarks")
        // Returns one entry per board id in board order, using an empty string where a board has
        // no remark.
        return getFileBoardList(frame, fileId).map { boardId -> remarks?.optString(boardId, "").orEmpty() }
    }

    private fun stringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        // Entries for which optString returns null are dropped, so the result can be shorter than
        // the array.
        return (0 until array.length()).mapNotNull { index -> array.optString(index, null) }
    }
}
