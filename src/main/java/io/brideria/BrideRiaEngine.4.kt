package io.brideria

import android.os.SystemClock
import android.view.MotionEvent
import io.brideria.bridge.GestureTimestampMapper
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.SessionRead
import io.brideria.bridge.TextInputOverlay
import io.brideria.bridge.TextMap
import io.brideria.bridge.ViewportCoords
import io.brideria.courseware.CoursewareHost
import io.brideria.courseware.CoursewareLoadingOverlay
import io.brideria.courseware.MediaHost
import io.brideria.courseware.MediaSync
import io.brideria.cursor.CursorController
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

class BrideRiaEngine internal constructor(
  initParams: BrideRiaInitParams,
  private val emit: (String, Array<out Any?>) -> Unit,
) {
  private val initParams: BrideRiaInitParams = initParams

  private var session: NativeEngine.EngineSession? = null

  internal var view: BrideRiaView? = null

  private var destroyed = false

  private val operationLogger: OperationLogger
  private var actionReporter: ActionReporter? = null

  private val cloudBootstrapExecutor: ExecutorService
  private val engineCallbackExecutor: ExecutorService

  private var lastFrame: JSONObject? = null
  private var drawEnabled = true

  internal var enableScaleTool = true

  private var lastBoardIds: List<String>? = null
  private var lastCurrentBoardId: String? = null

  private var panDragOrigin: Pair<Float, Float>? = null

  private val pointerTimestamps = GestureTimestampMapper()

  private var cursorController: CursorController? = null

  private var requestedToolKind: String? = null
  private var pendingTextValue: String = "\u53CC\u51FB\u7F16\u8F91"
  private var editingTextId: String? = null
  private var textOverlay: TextInputOverlay? = null

  private var coursewareHost: CoursewareHost? = null
  private var mediaHost: MediaHost? = null
  private val mediaSync: MediaSync
  private var coursewareLoading: CoursewareLoadingOverlay? = null
  private var bootstrapLoading: BootstrapLoadingOverlay? = null
  private var bootstrapErrorOverlay: BootstrapErrorOverlay? = null

  private lateinit var syncCoordinator: SyncCoordinator

  private var imBridge: ImBridge? = null

  /**
   * Emits add, switch and delete board events by comparing board lists across frames.
   */
  private fun syncBoardEvents(frame: JSONObject) {
    val ids = SessionRead.getBoardList(frame)
    val currentId = SessionRead.getCurrentBoard(frame)
    val prevIds = lastBoardIds
    val prevCurrent = lastCurrentBoardId

    // The first frame only records a baseline, since prevIds is still null. Each comparison
    // reports at most one added or removed id. Events go out in add, goto, delete order.
    if (prevIds != null && ids.size > prevIds.size) {
      val added = ids.firstOrNull { it !in prevIds }
      if (added != null) emit("DK_ADDBOARD", arrayOf(mapOf("id" to initParams.id, "boardId" to added, "boardList" to ids)))
    }
    // An empty current id is treated as unknown and never reported as a switch.
    if (prevCurrent != null && currentId.isNotEmpty() && currentId != prevCurrent) {
      emit("DK_GOTOBOARD", arrayOf(mapOf("id" to initParams.id, "boardId" to currentId, "boardList" to ids)))
    }
    if (prevIds != null && ids.size < prevIds.size) {
      val removed = prevIds.firstOrNull { it !in ids }
      if (removed != null) emit("DK_DELETEBOARD", arrayOf(mapOf("id" to initParams.id, "boardId" to removed, "boardList" to ids)))
    }

    // Keeps a snapshot of this frame's list as the baseline for the next comparison.
    lastBoardIds = ids.toList()
    lastCurrentBoardId = currentId
  }

  fun onTouchEvent(event: MotionEvent): Boolean {
    if (destroyed) return false
    if (!drawEnabled) return false

    val v = view ?: return false

    // 当 enableScaleTool 为 true 时，我们需要优先处理双指事件进行缩放，
    // 即使当前激活的是 Pen/Eraser 工具。这使得在任何工具下都能缩放视图。
    if (enableScaleTool && (event.pointerCount >= 2 || scaleDetector.isInProgress)) {
      scaleDetector.onTouchEvent(event)

      // 如果是双指事件，我们拦截并返回 true，防止绘图笔迹跟随缩放手势产生。
      // 这实现了绘图与导航的解耦。
      if (event.pointerCount >= 2) {
        v.parent?.requestDisallowInterceptTouchEvent(true)
        return true
      }
    }

    if (isPanToolActive()) {
      return handlePanTouch(event, v)
    }

    if (isTextToolActive()) {
      return handleTextToolTouch(event)
    }

    if (!canForwardPointer()) return false

    // Only the pointer at index 0 is tracked. Other pointers' down/up actions reach the final
    // return false.
    val pointerId = event.getPointerId(0)

    // Use ViewportCoords to correctly convert screen touch to world coordinates,
    // accounting for zoom/pan offsets and scaling factors.
    val (sx, sy) = ViewportCoords.touchToScreen(v, event.x, event.y)
    val (wx, wy) = screenToWorld(sx, sy)
    // Pressure is clamped to 0..1, and exactly 0 becomes 0.5. For example, 1.3 becomes 1.0 and 0.0
    // becomes 0.5.
    val pressure = event.pressure.coerceIn(0f, 1f).let { if (it == 0f) 0.5f else it }

    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        v.parent?.requestDisallowInterceptTouchEvent(true)
        send(PlatformEvents.pointerDown(pointerId, wx, wy, pressure, beginPointerGestureTimestamp(event.eventTime)))
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        // Historical samples are added oldest first, then the current position, so the batch stays
        // in time order.
        val samples = JSONArray()
        for (historyIndex in 0 until event.historySize) {
          val (historySx, historySy) = ViewportCoords.touchToScreen(
            v,
            event.getHistoricalX(0, historyIndex),
            event.getHistoricalY(0, historyIndex),
          )
          val (historyWx, historyWy) = screenToWorld(historySx, historySy)
          val historyPressure = event.getHistoricalPressure(0, historyIndex)
            .coerceIn(0f, 1f)
            .let { if (it == 0f) 0.5f else it }
          samples.put(
            JSONObject()
              .put("x", historyWx)
              .put("y", historyWy)
              .put("pressure", historyPressure)
              .put("timestamp", pointerGestureTimestamp(event.getHistoricalEventTime(historyIndex))),
          )
        }
        samples.put(
          JSONObject()
            .put("x", wx)
            .put("y", wy)
            .put("pressure", pressure)
            .put("timestamp", pointerGestureTimestamp(event.eventTime)),
        )
        send(PlatformEvents.pointerMoveBatch(pointerId, samples))
        return true
      }
      // A cancel ends the stroke the same way as a lift, so the engine always receives a matching
      // pointerUp.
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL -> {
        send(PlatformEvents.pointerUp(pointerId, wx, wy, endPointerGestureTimestamp(event.eventTime)))
        return true
      }
    }

    return false
  }

  private fun handleTextToolTouch(event: MotionEvent): Boolean {
    // While an overlay is open, non-down events are consumed so that nothing else handles them.
    if (event.actionMasked != MotionEvent.ACTION_DOWN) {
      return textOverlay != null
    }
    // A tap while editing does not open a second overlay.
    if (textOverlay != null) {
      return true
    }

    val v = view ?: return false
    val (sx, sy) = ViewportCoords.touchToScreen(v, event.x, event.y)
    val (wx, wy) = screenToWorld(sx, sy)

    // A tap on existing text edits it with that text's id and style. Otherwise new text starts at
    // the tapped world point.
    val hit = TextMap.parseTextEditHit(session?.textAtPointJson(wx, wy))
    if (hit != null) {
      openTextInput(
        hit.x,
        hit.y,
        hit.content,
        hit.id,
        hit.fontSize,
        hit.bold,
        hit.italic,
        hit.fontFamily,
        hit.color,
      )
    } else {
      openTextInput(wx, wy, pendingTextValue)
    }
    v.parent?.requestDisallowInterceptTouchEvent(true)
    return true
  }

  private fun openTextInput(
    worldX: Float,
    worldY: Float,
    initialValue: String,
    editingId: String? = null,
    fontSizePx: Float? = null,
    boldOverride: Boolean? = null,
    italicOverride: Boolean? = null,
    fontFamilyOverride: String? = null,
    colorOverride: String? = null
  ) {
    val v = view ?: return
    closeTextOverlay(keepEditingId = editingId != null)
    editingTextId = editingId

    // The world point is mapped to view pixels through the latest frame's transform, so the
    // overlay lands on the canvas position.
    val tf = ViewportCoords.transform(lastFrame)
    val (sx, sy) = ViewportCoords.worldToScreen(worldX, worldY, tf)
    val (vx, vy) = ViewportCoords.screenToViewPixels(v, sx, sy)

    emit("DK_TEXT_ELEMENT_STATUS_CHANGED", arrayOf(mapOf("status" to "editing", "x" to worldX, "y" to worldY)))

    textOverlay = TextInputOverlay(
      host = v,
      x = vx,
      y = vy,
      value = initialValue,
      color = colorOverride ?: SessionRead.getTextColor(lastFrame),
      fontSize = SessionRead.getTextSize(lastFrame),
      style = SessionRead.getTextStyle(lastFrame),
      fontFamily = fontFamilyOverride ?: SessionRead.getTextFontFamily(lastFrame),
      lineHeight = SessionRead.getTextLineHeight(lastFrame),
      scale = tf.scale,
      isEditingExisting = editingId != null,
      fontSizePx = fontSizePx,
      boldOverride = boldOverride,
      italicOverride = italicOverride,
      onCommit = { value -> commitTextInput(worldX, worldY, value) },
      onCancel = {
        emit("DK_TEXT_ELEMENT_STATUS_CHANGED", arrayOf(mapOf("status" to "cancelled")))
      },
    )
  }

  private fun commitTextInput(worldX: Float, worldY: Float, value: String) {
    textOverlay = null
    // Whitespace-only input counts as cancelled. Nothing is sent and any edit id is dropped.
    val trimmed = value.trim()
    emit(
      "DK_TEXT_ELEMENT_STATUS_CHANGED",
      arrayOf(mapOf("status" to if (trimmed.isEmpty()) "cancelled" else "committed")),
    )
    if (trimmed.isEmpty()) {
      editingTextId = null
      return
    }

    val editingId = editingTextId
    if (editingId != null) {
      send(PlatformEvents.withType("update_text") {
        put("id", editingId)
        put("text", trimmed)
      })
    } else {
      send(PlatformEvents.withType("add_text") {
        put("text", trimmed)
        put("x", worldX)
        put("y", worldY)
      })
    }
    editingTextId = null
    // After the first successful commit, new text boxes start empty instead of with the initial
    // value.
    pendingTextValue = ""
  }

  private fun closeTextOverlay(keepEditingId: Boolean = false) {
    textOverlay?.destroy()
    textOverlay = null
    if (!keepEditingId) {
      editingTextId = null
    }
  }

  private fun isTextToolActive(): Boolean {
    val t = effectiveToolKind()
    return t == "text"
  }

  private fun isPanToolActive(): Boolean {
    val t = effectiveToolKind()
    return t == "pan"
  }

  private fun effectiveToolKind(): String? {
    // An explicitly requested tool takes priority over the tool reported by the last frame.
    return requestedToolKind ?: SessionRead.getActiveToolKind(lastFrame)
  }

  private fun handlePanTouch(event: MotionEvent, v: BrideRiaView): Boolean {
    val pointerId = event.getPointerId(0)
    val (sx, sy) = ViewportCoords.touchToScreen(v, event.x, event.y)

    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        panDragOrigin = Pair(sx, sy)
        cursorController?.setPanDragging(true)
        // Pan sends screen coordinates, not world ones, because the viewport itself moves during
        // the drag.
        send(PlatformEvents.screenPointerDown(pointerId, sx, sy, beginPointerGestureTimestamp(event.eventTime)))
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        // A move with no recorded down is ignored.
        panDragOrigin ?: return false
        send(PlatformEvents.screenPointerMove(pointerId, sx, sy, pointerGestureTimestamp(event.eventTime)))
        return true
      }
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL -> {
        send(PlatformEvents.screenPointerUp(pointerId, sx, sy, endPointerGestureTimestamp(event.eventTime)))
        panDragOrigin = null
        cursorController?.setPanDragging(false)
        return true
      }
    }
    return false
  }

  /** Starts a new gesture clock mapping and converts the event time to epoch millis. */
  private fun beginPointerGestureTimestamp(monotonicTimestampMillis: Long): Long {
    pointerTimestamps.begin(System.currentTimeMillis(), SystemClock.uptimeMillis())
    return pointerTimestamps.toEpoch(monotonicTimestampMillis)
  }

  private fun pointerGestureTimestamp(monotonicTimestampMillis: Long): Long {
    // A gesture that arrives without a down still gets a clock anchor here.
    if (!pointerTimestamps.isActive) {
      pointerTimestamps.begin(System.currentTimeMillis(), SystemClock.uptimeMillis())
    }
    return pointerTimestamps.toEpoch(monotonicTimestampMillis)
  }

  private fun endPointerGestureTimestamp(monotonicTimestampMillis: Long): Long {
    val timestamp = pointerGestureTimestamp(monotonicTimestampMillis)
    // Resetting after the last event makes the next gesture take a fresh anchor.
    pointerTimestamps.reset()
    return timestamp
  }

  private fun canForwardPointer(): Boolean {
    if (destroyed || !drawEnabled) return false
    val toolKind = effectiveToolKind()
    // Any other tool kind, including null, gets no pointer events.
    return toolKind == "pen" || toolKind == "highlighter" || toolKind == "eraser" || toolKind == "shape" || toolKind == "select" || toolKind == "laser"
  }

  private fun screenToWorld(screenX: Float, screenY: Float): Pair<Float, Float> {
    val tf = ViewportCoords.transform(lastFrame)
    return ViewportCoords.screenToWorld(screenX, screenY, tf)
  }

  fun destroy() {
    // Repeated calls do nothing.
    if (destroyed) return
    operationLogger.action("sdk.destroy", "ok", "ok")
    // Setting this flag early makes touch handling return false while teardown runs.
    destroyed = true
    closeTextOverlay()
    coursewareHost?.destroy()
    coursewareHost = null
    mediaHost?.destroy()
    mediaHost = null
    mediaSync.destroy()
    coursewareLoading?.destroy()
    coursewareLoading = null
    bootstrapLoading?.destroy()
    bootstrapLoading = null
    bootstrapErrorOverlay?.destroy()
    bootstrapErrorOverlay = null
    operationLogger.actionSink = null
    actionReporter?.destroy()
    actionReporter = null
    imBridge?.destroy()
    imBridge = null
    view?.bindCursorController(null)
    cursorController = null
    view = null

    // syncCoordinator may never have been set. When it was, native release waits for its callback.
    if (::syncCoordinator.isInitialized) {
      syncCoordinator.destroy { releaseNativeSession() }
    } else {
      releaseNativeSession()
    }

    // shutdown lets queued bootstrap tasks finish, while shutdownNow interrupts running callbacks
    // and drops queued ones.
    cloudBootstrapExecutor.shutdown()
    engineCallbackExecutor.shutdownNow()

    // Emitted last, after every owned resource is released.
    emit("DK_DESTROY", arrayOf(mapOf("id" to initParams.id)))
  }
}
