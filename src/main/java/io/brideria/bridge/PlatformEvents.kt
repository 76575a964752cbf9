/*
 * Builds protocol events as compact JSON strings. Each builder creates a JSONObject, puts the
 * PlatformEventType value under "type", adds snake_case fields and serializes it. Loading static
 * courseware nests one object per page, and each page nests its media slots, through two private
 * helpers. screenToWorld and worldToScreen are inverse coordinate conversions using an offset and
 * an integer scale percent. The object holds no state, so its methods can be called in any order.
 */
package io.brideria.bridge

import org.json.JSONArray
import org.json.JSONObject

/** Helpers that construct protocol JSON events. */
object PlatformEvents {
    /**
     * dpr defaults to 1 when the caller has no density to report.
     */
    fun viewportResize(width: Int, height: Int, dpr: Float = 1f): String =
        JSONObject()
            .put("type", PlatformEventType.VIEWPORT_RESIZE)
            .put("width", width)
            .put("height", height)
            .put("dpr", dpr)
            .toString()

    /**
     * Because the defaulted pressure comes before timestamp, a caller that omits pressure must
     * pass timestamp by name.
     */
    fun pointerDown(pointerId: Int, x: Float, y: Float, pressure: Float = 1f, timestamp: Long): String =
        JSONObject()
            .put("type", PlatformEventType.POINTER_DOWN)
            .put("pointer_id", pointerId)
            .put("x", x)
            .put("y", y)
            .put("pressure", pressure)
            .put("timestamp", timestamp)
            .toString()

    /**
     * Produces the same field set as pointerDown; only the type differs.
     */
    fun pointerMove(pointerId: Int, x: Float, y: Float, pressure: Float = 1f, timestamp: Long): String =
        JSONObject()
            .put("type", PlatformEventType.POINTER_MOVE)
            .put("pointer_id", pointerId)
            .put("x", x)
            .put("y", y)
            .put("pressure", pressure)
            .put("timestamp", timestamp)
            .toString()

    /** Builds a pointer_move_batch event carrying the given samples. */
    fun pointerMoveBatch(pointerId: Int, samples: JSONArray): String =
        JSONObject()
            .put("type", PlatformEventType.POINTER_MOVE_BATCH)
            .put("pointer_id", pointerId)
            .put("samples", samples)
            .toString()

    /**
     * Ends a stroke without a pressure field, so a receiver gets pressure only from down and move
     * events.
     */
    fun pointerUp(pointerId: Int, x: Float, y: Float, timestamp: Long): String =
        JSONObject()
            .put("type", PlatformEventType.POINTER_UP)
            .put("pointer_id", pointerId)
            .put("x", x)
            .put("y", y)
            .put("timestamp", timestamp)
            .toString()

    /**
     * Same shape as pointerUp but with the screen pointer type.
     */
    fun screenPointerDown(pointerId: Int, x: Float, y: Float, timestamp: Long): String =
        JSONObject()
            .put("type", PlatformEventType.SCREEN_POINTER_DOWN)
            .put("pointer_id", pointerId)
            .put("x", x)
            .put("y", y)
            .put("timestamp", timestamp)
            .toString()

    fun screenPointerMove(pointerId: Int, x: Float, y: Float, timestamp: Long): String =
        JSONObject()
            .put("type", PlatformEventType.SCREEN_POINTER_MOVE)
            .put("pointer_id", pointerId)
            .put("x", x)
            .put("y", y)
            .put("timestamp", timestamp)
            .toString()

    fun screenPointerUp(pointerId: Int, x: Float, y: Float, timestamp: Long): String =
        JSONObject()
            .put("type", PlatformEventType.SCREEN_POINTER_UP)
            .put("pointer_id", pointerId)
            .put("x", x)
            .put("y", y)
            .put("timestamp", timestamp)
            .toString()

    /**
     * For events with no fields beyond their type, for example simple(PlatformEventType.UNDO)
     * yields {"type":"undo"}.
     */
    fun simple(type: String): String =
        JSONObject().put("type", type).toString()

    /**
     * "type" is put before block runs, so the block can add fields with plain put calls, and a
     * put("type", ...) inside it would replace the type.
     */
    fun withType(type: String, block: JSONObject.() -> Unit): String =
        JSONObject().apply {
            put("type", type)
            block()
        }.toString()

    /**
     * webview_url is written as JSON null so the key is present, and the payload's fileId is sent
     * as resource_id.
     */
    fun loadCourseware(payload: CoursewarePayload): String =
        JSONObject()
            .put("type", PlatformEventType.LOAD_COURSEWARE)
            .put("resource_id", payload.fileId)
            .put("render_mode", "static_image")
            .put("source_type", payload.sourceType)
            .put("webview_url", JSONObject.NULL)
            .put("pages", coursewarePages(payload.pages))
            .put("title", payload.title)
            .toString()

    /**
     * Sends an empty pages array. A null title is passed straight to put, which in org.json
     * removes the key, so the event then has no "title" at all.
     */
    fun loadH5Courseware(resourceId: String, url: String, title: String?): String =
        JSONObject()
            .put("type", PlatformEventType.LOAD_COURSEWARE)
            .put("resource_id", resourceId)
            .put("render_mode", "webview")
            .put("source_type", "h5")
            .put("webview_url", url)
            .put("pages", JSONArray())
            .put("title", title)
            .toString()

    /**
     * The timestamp is taken from the clock when the event is built, not supplied by the caller.
     */
    fun addAudioElement(
        id: String,
        url: String,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        global: Boolean,
    ): String =
        JSONObject()
            .put("type", PlatformEventType.ADD_AUDIO_ELEMENT)
            .put("id", id)
            .put("url", url)
            .put("x", x)
            .put("y", y)
            .put("width", width)
            .put("height", height)
            .put("global", global)
            .put("timestamp", System.currentTimeMillis())
            .toString()

    /**
     * A null id is mapped to JSONObject.NULL so "resource_id" stays present as null; a plain put
     * of null would drop the key.
     */
    fun clearFileDraws(resourceId: String?): String =
        JSONObject()
            .put("type", PlatformEventType.CLEAR_FILE_DRAWS)
            .put("resource_id", resourceId ?: JSONObject.NULL)
            .toString()

    /**
     * Keeps the order of the page list. A null remarks value becomes JSON null so each page object
     * has the same keys.
     */
    private fun coursewarePages(pages: List<CoursewarePage>): JSONArray =
        JSONArray().apply {
            pages.forEach { page ->
                put(JSONObject()
                    .put("url", page.url)
                    .put("format", page.format)
                    .put("width", page.width)
                    .put("height", page.height)
                    .put("source_page", page.sourcePage)
                    .put("step", page.step)
                    .put("remarks", page.remarks ?: JSONObject.NULL)
                    .put("media", mediaSlots(page.media)))
            }
        }

    /**
     * The slot's flat x, y, width and height are grouped into a nested "rect" object. The "type"
     * key here is the slot's own type, not an event type.
     */
    private fun mediaSlots(media: List<MediaSlot>): JSONArray =
        JSONArray().apply {
            media.forEach { slot ->
                put(JSONObject()
                    .put("media_id", slot.mediaId)
                    .put("type", slot.type)
                    .put("url", slot.url)
                    .put("rect", JSONObject()
                        .put("x", slot.x)
                        .put("y", slot.y)
                        .put("width", slot.width)
                        .put("height", slot.height))
                    .put("poster", slot.poster ?: JSONObject.NULL))
            }
        }

    fun coursewareReady(resourceId: String): String =
        JSONObject()
            .put("type", PlatformEventType.COURSEWARE_READY)
            .put("resource_id", resourceId)
            .toString()

    fun h5CoursewareMessage(payload: JSONObject): String =
        JSONObject()
            .put("type", PlatformEventType.H5_COURSEWARE_MESSAGE)
            .put("payload", payload)
            .toString()

    fun removeCourseware(resourceId: String): String =
        JSONObject()
            .put("type", PlatformEventType.REMOVE_COURSEWARE)
            .put("resource_id", resourceId)
            .toString()

    fun screenToWorld(
        screenX: Float,
        screenY: Float,
        offsetX: Float,
        offsetY: Float,
        scalePercent: Int,
    ): Pair<Float, Float> {
        // k is the scale as a factor: scalePercent 200 gives k = 2. Screen (110, 60) with offset
        // (10, 20) maps to world (50, 20). A scalePercent of 0 gives k = 0, and float division
        // then yields infinite or NaN results, not an exception.
        val k = scalePercent / 100f
        return Pair((screenX - offsetX) / k, (screenY - offsetY) / k)
    }

    fun worldToScreen(
        worldX: Float,
        worldY: Float,
        offsetX: Float,
        offsetY: Float,
        scalePercent: Int,
    ): Pair<Float, Float> {
        // Inverse of screenToWorld: world (50, 20) with k = 2 and offset (10, 20) maps back to
        // screen (110, 60).
        val k = scalePercent / 100f
        return Pair(worldX * k + offsetX, worldY * k + offsetY)
    }

    /**
     * The point is in screen coordinates; screen-to-world conversion is not applied here.
     */
    fun zoomAtPoint(screenX: Float, screenY: Float, scaleFactor: Float): String =
        JSONObject()
            .put("type", PlatformEventType.ZOOM_AT_POINT)
            .put("screen_x", screenX)
            .put("screen_y", screenY)
            .put("scale_factor", scaleFactor)
            .toString()
}
