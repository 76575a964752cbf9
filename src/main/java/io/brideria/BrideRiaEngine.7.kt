package io.brideria

import android.content.Context
import io.brideria.bridge.CoursewareRead
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.SessionRead
import io.brideria.courseware.CoursewareLoadingOverlay
import io.brideria.courseware.MediaSync
import io.brideria.cursor.CursorController
import io.brideria.render.ImageCache
import org.json.JSONArray
import org.json.JSONObject

class BrideRiaEngine internal constructor(
    private val context: Context,
    internal val initParams: BrideRiaInitParams,
    private val emit: (String, Array<out Any?>) -> Unit
) {
    private var session: NativeEngine.EngineSession? = null
    /**
     * The getters read this frame. A setter only sends an event and never updates it, so reading
     * right after setting can return the old value.
     */
    private var lastFrame: JSONObject? = null
    private var drawEnabled = true
    private var requestedDrawEnabled = true
    private var currentCoursewareFileId: String? = null
    /**
     * Used as the text by setNextTextInput when its options carry no "value". Nothing here clears
     * it, so it carries over to later inputs.
     */
    private var pendingTextValue = ""
    private var cursorController: CursorController? = null
    private var coursewareLoading: CoursewareLoadingOverlay? = null
    private val mediaSync = MediaSync()
    private var roomApiClient: RoomApiClient? = null
    /**
     * Both reporters below check isInitialized, so asset failures that arrive before this is
     * assigned are dropped rather than forwarded.
     */
    private lateinit var syncCoordinator: SyncCoordinator
    /**
     * Any cache warning hides the loading overlay before it is reported, so the overlay does not
     * stay up after a failed fetch.
     */
    private val imageCache = ImageCache(
        context = context,
        emitWarning = { url, reason ->
            hideCoursewareLoading()
            emit("DK_WARNING", arrayOf(mapOf("code" to 26, "message" to "$reason ($url)")))
        },
        assetFailureReporter = { url ->
            val layer = CoursewareRead.getCoursewareLayer(lastFrame)
            val fileId = layer?.optionalString("resource_id") ?: currentCoursewareFileId ?: ""
            if (fileId.isNotEmpty() && ::syncCoordinator.isInitialized) {
                // The file id comes from the frame's courseware layer, then
                // currentCoursewareFileId; if both are missing it is empty and the report is
                // skipped.
                syncCoordinator.onCoursewareAssetFailed(
                    fileId = fileId,
                    url = url,
                    reason = "courseware asset waiting for signed url"
                )
            }
        },
        statusReporter = { event ->
            val layer = CoursewareRead.getCoursewareLayer(lastFrame)
            val currentUrl = layer?.optionalString("image_url")
            val fileId = layer?.optionalString("resource_id") ?: currentCoursewareFileId ?: ""
            val pageIndex = if (currentUrl == event.url) {
                // When the event is for the displayed image, the layer's own page index is
                // trusted. Any other URL is looked up with pageIndexForUrl.
                layer?.optInt("page_index", 0) ?: 0
            } else {
                pageIndexForUrl(event.url, fileId)
            }
            emit(
                "DK_COURSEWARE_STATUS_CHANGED",
                arrayOf(
                    mapOf(
                        "id" to initParams.id,
                        "fileId" to fileId,
                        "pageIndex" to pageIndex,
                        "status" to event.status,
                        "reason" to event.reason,
                        "quality" to event.quality
                    )
                )
            )
            if (event.status == "error" && fileId.isNotEmpty() && ::syncCoordinator.isInitialized) {
                // The status event is always emitted first. Only errors with a known file id also
                // reach the coordinator. The overlay shows a loading message only for the visible
                // page (or page 0 when no image is shown), and any "ready" or "error" hides it.
                syncCoordinator.onCoursewareAssetFailed(
                    fileId = fileId,
                    url = event.url,
                    reason = event.reason.orEmpty()
                )
            }
            val visible = event.url == currentUrl || (currentUrl == null && pageIndex == 0)
            when (event.status) {
                "loading" -> if (visible) coursewareLoading?.show("课件加载中…（第 ${pageIndex + 1} 步）")
                "ready", "error" -> hideCoursewareLoading()
            }
        },
        performanceReporter = { event ->
            operationLogger.action(
                event = "courseware.asset.${event.phase}",
                result = "ok",
                errorMessage = "ok",
                payload = mapOf(
                    "url" to event.url,
                    "duration_ms" to event.durationMs,
                    "width" to event.width,
                    "height" to event.height,
                    "quality" to event.quality
                )
            )
        },
        headerProvider = { url -> roomApiClient?.authorizedHeaders(url).orEmpty() }
    )
    /**
     * Declared after imageCache, whose performanceReporter reads it, so that reporter must not run
     * before this initializer has.
     */
    private val operationLogger = OperationLogger(context)

    private var actionReporter: ActionReporter? = null

    fun setPenAutoFitEnable(enable: Boolean) {
        send(PlatformEvents.withType("set_magic_pen_enabled") { put("value", enable) })
    }

    fun isPenAutoFitEnable(): Boolean {
        return SessionRead.getMagicPenEnabled(lastFrame)
    }

    fun setPenAutoFittingMode(mode: Int) {
        send(PlatformEvents.withType("set_pen_auto_fitting_mode") { put("value", mode) })
    }

    fun getPenAutoFittingMode(): Int {
        return SessionRead.getPenAutoFittingMode(lastFrame)
    }

    fun setPerfectFreehandEnable(enable: Boolean) {
        send(PlatformEvents.withType("set_stroke_taper") { put("value", enable) })
    }

    fun getPerfectFreehandEnable(): Boolean {
        return SessionRead.getStrokeTaperEnabled(lastFrame)
    }

    fun setTextColor(color: String) {
        send(PlatformEvents.withType("set_text_color") { put("value", color) })
    }

    fun getTextColor(): String {
        return SessionRead.getTextColor(lastFrame)
    }

    fun setTextSize(size: Int) {
        send(PlatformEvents.withType("set_text_size") { put("value", size) })
    }

    fun getTextSize(): Int {
        return SessionRead.getTextSize(lastFrame)
    }

    fun setTextStyle(style: Int) {
        send(PlatformEvents.withType("set_text_style") { put("value", style) })
    }

    fun getTextStyle(): Int {
        return SessionRead.getTextStyle(lastFrame)
    }

    fun setTextFontFamily(font: String) {
        send(PlatformEvents.withType("set_text_font_family") { put("value", font) })
    }

    fun getTextFontFamily(): String {
        return SessionRead.getTextFontFamily(lastFrame)
    }

    fun setTextLineHeight(height: Float) {
        send(PlatformEvents.withType("set_text_line_height") { put("value", height) })
    }

    fun getTextLineHeight(): Float {
        return SessionRead.getTextLineHeight(lastFrame)
    }

    fun setTextValue(value: String) {
        pendingTextValue = value
    }

    fun setNextTextInput(options: Any) {
        // Input that is not a map, or has no numeric x or y, is ignored without error. Any Number
        // type is accepted for the coordinates.
        if (options !is Map<*, *>) return
        val x = (options["x"] as? Number)?.toFloat() ?: return
        val y = (options["y"] as? Number)?.toFloat() ?: return
        openTextInput(
            x = x,
            y = y,
            value = (options["value"] as? String) ?: pendingTextValue
        )
    }

    fun undo() {
        send(PlatformEvents.simple("undo"))
    }

    fun redo() {
        send(PlatformEvents.simple("redo"))
    }

    fun clear() {
        send(PlatformEvents.simple("clear"))
    }

    fun clearWithUndo() {
        send(PlatformEvents.withType("clear_with_undo") { put("with_undo", true) })
    }

    fun cancelSelect() {
        send(PlatformEvents.simple("cancel_select"))
    }

    fun autoSelectedElement(id: String) {
        send(PlatformEvents.withType("auto_select_element") { put("value", id) })
    }

    fun copyElementsByIds(ids: List<String>) {
        send(PlatformEvents.withType("copy_elements") { put("value", JSONArray(ids)) })
    }

    fun getSelectedElementIds(): List<String> {
        return SessionRead.getSelectedIds(lastFrame)
    }

    /**
     * Only the request is stored here. isDrawEnable reports drawEnabled, not the value passed in.
     */
    fun setDrawEnable(enable: Boolean) {
        requestedDrawEnabled = enable
        applyDrawPermission()
    }

    fun isDrawEnable(): Boolean {
        return drawEnabled
    }

    fun setCursorIcon(toolType: Int, icon: Any?) {
        cursorController?.setCursorIcon(toolType, icon)
    }

    fun setZoomCursorIcon(icon: Any?) {
        cursorController?.setZoomCursorIcon(icon)
    }

    fun setSystemCursorEnable(enable: Boolean) {
        cursorController?.setSystemCursorEnable(enable)
    }

    /**
     * Returns null while no session exists.
     */
    fun exportData(): String? = session?.exportJson()

    fun importData(json: String): Int {
        // Returns -1 when there is no session to import into.
        return session?.importJson(json) ?: -1
    }

    // Stroke tapering only applies to the plain line style.
    fun isStrokeTaperBlocked(): Boolean {
        return getLineStyle() != 0
    }
}
