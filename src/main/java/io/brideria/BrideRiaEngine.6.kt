package io.brideria

import io.brideria.bridge.CoursewareMap
import io.brideria.bridge.CoursewareRead
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.SessionRead
import io.brideria.bridge.ToolMap
import io.brideria.cursor.CursorController
import org.json.JSONObject

/**
 * Host commands become platform events through send(), and host notifications go out through
 * emit(). Read accessors take their values from lastFrame.
 */
class BrideRiaEngine(
    private val initParams: BrideRiaInitParams,
    private val emit: (String, Array<Any?>) -> Unit
) {
    var view: BrideRiaView? = null

    private val operationLogger = OperationLogger(initParams.id, initParams.debug)

    private var lastFrame: JSONObject? = null

    private var panDragOrigin: Pair<Float, Float>? = null

    private var currentCoursewareFileId: String? = null

    private var cursorController: CursorController? = null
    private var requestedToolKind: String? = null

    fun addH5File(url: String, title: String?): String {
        // An unparseable URL returns "" with no events and no warning.
        val file = CoursewareMap.parseH5FileUrl(url, title) ?: return ""
        val existing = CoursewareRead.getCoursewareLayer(lastFrame)
        // The same URL already loaded in WebView mode is not sent again. The host gets warning
        // code 6 and the existing resource_id, and currentCoursewareFileId stays unchanged.
        if (existing != null &&
            CoursewareRead.isWebViewRenderMode(existing.optString("render_mode", null)) &&
            existing.optString("webview_url", "") == file.url
        ) {
            emit(
                "DK_WARNING",
                arrayOf(
                    mapOf(
                        "code" to 6,
                        "message" to "H5 courseware already loaded for this URL"
                    )
                )
            )
            return existing.optString("resource_id", "")
        }

        // Every other path leaves this field alone, so it is set only when a load is actually
        // sent.
        currentCoursewareFileId = file.fileId
        send(PlatformEvents.loadH5Courseware(file.fileId, file.url, file.title))
        emit(
            "DK_H5FILE_STATUS_CHANGED",
            arrayOf(
                mapOf(
                    "id" to initParams.id,
                    "fileId" to file.fileId,
                    "status" to "loading",
                    "url" to file.url
                )
            )
        )
        emit(
            "DK_ADDFILE",
            arrayOf(
                mapOf(
                    "id" to initParams.id,
                    "fileId" to file.fileId,
                    "title" to (file.title ?: "")
                )
            )
        )
        return file.fileId
    }

    fun getThumbnailImages(fileId: String): List<String> =
        CoursewareRead.getThumbnailImages(lastFrame, fileId)

    fun getFileBoardList(fileId: String): List<String> =
        CoursewareRead.getFileBoardList(lastFrame, fileId)

    fun getPPTRemarks(fileId: String): List<String> =
        CoursewareRead.getPPTRemarks(lastFrame, fileId)

    fun getFileInfoList(): List<Map<String, Any>> {
        val files = CoursewareRead.getCoursewareFiles(lastFrame)
        val currentFileId = CoursewareRead.getCurrentFileId(lastFrame)
        val pageIndex = CoursewareRead.getPageIndex(lastFrame)
        // Entries that are not JSON objects are skipped. Only the current file reports the live
        // page index, and every other file reports 0.
        return (0 until files.length()).mapNotNull { i ->
            val file = files.optJSONObject(i) ?: return@mapNotNull null
            val id = file.optString("file_id")
            mapOf(
                "fileId" to id,
                "title" to file.optString("title", ""),
                "sourceType" to file.optString("source_type", "image"),
                "pageCount" to file.optInt("page_count", 0),
                "pageIndex" to if (id == currentFileId) pageIndex else 0,
                "boardIds" to CoursewareRead.getFileBoardList(lastFrame, id)
            )
        }
    }

    /**
     * This rebuilds the whole list, including board ids, on each lookup.
     */
    fun getFileInfo(fileId: String): Map<String, Any>? =
        getFileInfoList().firstOrNull { it["fileId"] == fileId }

    fun switchFile(fileId: String) {
        // Switching a file means going to its first board. A file with no boards is reported as
        // missing with warning code 5.
        val boardId = CoursewareRead.getFileBoardList(lastFrame, fileId).firstOrNull()
        if (boardId == null) {
            emit(
                "DK_WARNING",
                arrayOf(
                    mapOf(
                        "code" to 5,
                        "message" to "No courseware file with id: $fileId"
                    )
                )
            )
            return
        }
        gotoBoard(boardId)
    }

    /** Drop all drawn strokes for a file (defaults to the current one). */
    fun clearFileDraws(fileId: String?) {
        // A null, empty or whitespace-only id falls back to the current file. If there is no
        // current file either, nothing is sent.
        val id = fileId?.trim().takeUnless { it.isNullOrEmpty() }
            ?: CoursewareRead.getCurrentFileId(lastFrame).takeUnless { it.isNullOrEmpty() }
            ?: return
        send(PlatformEvents.clearFileDraws(id))
    }

    fun getCoursewarePageCount(): Int = CoursewareRead.getPageCount(lastFrame)

    fun getCoursewarePageIndex(): Int = CoursewareRead.getPageIndex(lastFrame)

    /** Remove a courseware file. */
    fun deleteFile(fileId: String) {
        // A blank id is ignored silently, while an unknown id produces warning code 5.
        val id = fileId.trim()
        if (id.isEmpty()) return

        if (CoursewareRead.getCoursewareFile(lastFrame, id) == null) {
            emit(
                "DK_WARNING",
                arrayOf(
                    mapOf(
                        "code" to 5,
                        "message" to "No courseware file with id: $id"
                    )
                )
            )
            return
        }

        // This is cleared on any successful delete, even when the deleted file is not the current
        // one.
        currentCoursewareFileId = null
        send(PlatformEvents.removeCourseware(id))
        emit(
            "DK_DELETEFILE",
            arrayOf(mapOf("id" to initParams.id, "fileId" to id))
        )
    }

    fun getCurrentFile(): String {
        val layer = CoursewareRead.getCoursewareLayer(lastFrame) ?: return ""
        return layer.optString("resource_id", "")
    }

    /** True when courseware is rendered in WebView mode. */
    fun hasWebViewCourseware(): Boolean {
        val layer = CoursewareRead.getCoursewareLayer(lastFrame) ?: return false
        return CoursewareRead.isWebViewRenderMode(layer.optString("render_mode", null))
    }

    fun gotoStep(step: Int) {
        // Pages are zero-based, because canPrevStep treats index 0 as the first page.
        send(PlatformEvents.withType("goto_page") { it.put("page", step) })
    }

    fun canNextStep(): Boolean {
        val index = getCoursewarePageIndex()
        val count = getCoursewarePageCount()
        // With 5 pages, index 4 cannot advance. A count of 0 always returns false.
        return count > 0 && index + 1 < count
    }

    /** True when a previous page exists. */
    fun canPrevStep(): Boolean = getCoursewarePageIndex() > 0

    fun nextStep() {
        if (!canNextStep()) return
        // The target comes from the current frame's index, not from earlier requests.
        gotoStep(getCoursewarePageIndex() + 1)
    }

    fun prevStep() {
        if (!canPrevStep()) return
        gotoStep(getCoursewarePageIndex() - 1)
    }

    fun setToolType(toolType: Int) {
        val kind = ToolMap.toolTypeToKind(toolType)
        // An unmapped tool type is only logged with code 2. The overlay, cursor and session state
        // are left untouched.
        if (kind == null) {
            operationLogger.action(
                "tool.set", "fail", "unsupported", 2,
                mapOf("tool_type" to toolType)
            )
            return
        }
        // The text overlay is closed and any pan drag is cancelled before the switch. Otherwise
        // they would carry over into the new tool.
        closeTextOverlay()
        panDragOrigin = null
        requestedToolKind = kind
        cursorController?.setPanDragging(false)
        cursorController?.setToolType(toolType)
        send(PlatformEvents.withType("set_tool") { it.put("tool", kind) })
        // Shape tools also carry an explicit sub-tool.
        val s = ToolMap.toolTypeToShapeSubTool(toolType)
        if (s != null) {
            // If arrow was previously enabled, retain it when switching shapes.
            val arrowEnd = SessionRead.getGraphStyle(lastFrame)["arrowEnd"] == true
            val sub = if (s == "line" && arrowEnd) "arrow" else s
            send(PlatformEvents.withType("set_shape_sub_tool") { it.put("sub_tool", sub) })
        }
        view?.postInvalidateOnAnimation()
        operationLogger.action(
            "tool.set", "ok", reasonCode = "ok",
            params = mapOf("tool_type" to toolType, "tool" to kind)
        )
    }

    fun getToolType(): Int = SessionRead.getToolType(lastFrame)

    fun setBrushColor(color: String) = send(
        PlatformEvents.withType("set_brush_color") { it.put("color", color) }
    )

    fun getBrushColor(): String = SessionRead.getBrushColor(lastFrame)

    fun setBrushThin(thin: Int) = send(
        PlatformEvents.withType("set_brush_thin") { it.put("thin", thin) }
    )

    fun getBrushThin(): Int = SessionRead.getBrushThin(lastFrame)

    fun setBrushThinMode(mode: Int) = send(
        PlatformEvents.withType("set_brush_thin_mode") { it.put("thinMode", mode) }
    )

    fun getBrushThinMode(): Int = SessionRead.getBrushThinMode(lastFrame)

    fun setHighlighterColor(color: String) = send(
        PlatformEvents.withType("set_highlighter_color") { it.put("color", color) }
    )

    fun getHighlighterColor(): String = SessionRead.getHighlighterColor(lastFrame)

    fun setLineStyle(style: Int) = send(
        PlatformEvents.withType("set_line_style") { it.put("style", style) }
    )

    fun getLineStyle(): Int = SessionRead.getLineStyle(lastFrame)

    fun setGraphStyle(style: Any) {
        // A non-map argument is ignored. Each key that is present sends its own event, and absent
        // keys leave that setting unchanged.
        val s = (style as? Map<*, *>) ?: return
        (s["color"] as? String)?.let { c ->
            send(PlatformEvents.withType("set_graph_color") { it.put("color", c) })
        }
        (s["thin"] as? Number)?.let { t ->
            val v = t.toInt()
            send(PlatformEvents.withType("set_graph_thin") { it.put("thin", v) })
        }
        if (s.containsKey("fillEnabled")) {
            send(PlatformEvents.withType("set_graph_fill_enabled") {
                // Any value other than true, including null, disables fill.
                it.put("fillEnabled", s["fillEnabled"] == true)
            })
        }
        (s["lineStyle"] as? Number)?.let { v ->
            send(PlatformEvents.withType("set_graph_line_style") { it.put("lineStyle", v.toInt()) })
        }
        (s["fillStyle"] as? Number)?.let { v ->
            send(PlatformEvents.withType("set_graph_fill_style") { it.put("fillStyle", v.toInt()) })
        }
        (s["roughness"] as? Number)?.let { v ->
            send(PlatformEvents.withType("set_graph_roughness") { it.put("roughness", v.toInt()) })
        }
        if (s.containsKey("roundness")) {
            // Accept either a Boolean or a numeric flag.
            val r = when (val rv = s["roundness"]) {
                is Boolean -> rv
                is Number -> rv.toInt() != 0
                else -> false
            }
            send(PlatformEvents.withType("set_graph_roundness") { it.put("roundness", r) })
        }
        if (s.containsKey("fillColor")) {
            // null → clear fill (transparent).
            val fc = s["fillColor"] as? String
            send(PlatformEvents.withType("set_graph_fill_color") {
                if (fc == null) it.put("clear", true) else it.put("fillColor", fc)
            })
        }
        (s["arrowEnd"] as? Boolean)?.let { arrowEnd ->
            send(PlatformEvents.withType("set_graph_arrow_end") {
                it.put("arrow_end", arrowEnd)
            })
        }
    }

    fun getGraphStyle(): Map<String, Any?> = SessionRead.getGraphStyle(lastFrame)

    fun setGraphLineStyle(style: Int) = send(
        PlatformEvents.withType("set_graph_line_style") { it.put("lineStyle", style) }
    )

    fun setOvalDrawMode(mode: Int) = send(
        PlatformEvents.withType("set_oval_draw_mode") { it.put("ovalMode", mode) }
    )

    fun getOvalDrawMode(): Int = SessionRead.getOvalDrawMode(lastFrame)

    fun setEraserSize(size: Int) = send(
        PlatformEvents.withType("set_eraser_size") { it.put("eraserSize", size) }
    )

    fun getEraserSize(): Int = SessionRead.getEraserSize(lastFrame)

    fun setEraserMode(mode: Int) = send(
        PlatformEvents.withType("set_eraser_mode") { it.put("eraserMode", mode) }
    )

    fun setPiecewiseErasureEnable(enable: Boolean) {
        send(PlatformEvents.withType("set_piecewise_erasure") { it.put("enable", enable) })
        // The eraser mode follows the flag: 0 when piecewise erasure is on and 1 when it is off.
        // It is sent after the piecewise event.
        send(PlatformEvents.withType("set_eraser_mode") { it.put("eraserMode", if (enable) 0 else 1) })
    }

    fun isPiecewiseErasureEnable(): Boolean = SessionRead.isPiecewiseErasure(lastFrame)

    fun setLaserSize(size: Int) = send(
        PlatformEvents.withType("set_laser_size") { it.put("laserSize", size) }
    )

    fun getLaserSize(): Int = SessionRead.getLaserSize(lastFrame)

    /**
     * This can only turn the feature on, since the flag is always true.
     */
    fun enablePenAutoFit() = send(
        PlatformEvents.withType("set_magic_pen_enabled") { it.put("magicPenEnable", true) }
    )
}
