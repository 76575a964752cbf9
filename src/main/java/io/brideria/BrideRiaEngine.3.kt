package io.brideria

import android.graphics.Rect
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.SessionRead
import io.brideria.bridge.ViewportCoords
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class BrideRiaEngine(
  initParams: BrideRiaInitParams,
  private val emit: (String, Array<out Any?>) -> Unit,
) {
  private val initParams: BrideRiaInitParams = initParams
  private var session: NativeEngine.EngineSession? = null
  internal var view: BrideRiaView? = null

  private var destroyed: Boolean = false

  private val engineCallbackExecutor = Executors.newSingleThreadExecutor()

  private var lastCanUndo: Boolean? = null
  private var lastCanRedo: Boolean? = null
  private var lastSelectedIds: List<String>? = null
  private var lastViewportScale: Int? = null
  private var lastViewportScroll: Pair<Float, Float>? = null

  private lateinit var syncCoordinator: SyncCoordinator

  private var roomApiClient: RoomApiClient? = null

  @Volatile
  var activeRecordingId: String? = null
    private set

  private fun invalidateDirty(frame: JSONObject) {
    val target = view ?: return
    val viewport = frame.optJSONObject("viewport")
    val dirtyArr = frame.optJSONArray("dirty_rects")

    val delta = frame.optJSONObject("scene_delta")
    val hasSceneDeltaUpserts =
      (dirtyArr?.length() == 0) && ((delta?.optJSONArray("upserts")?.length() ?: 0) > 0)
    val hasSceneDeltaRemoved =
      (dirtyArr?.length() == 0) && ((delta?.optJSONArray("removed_ids")?.length() ?: 0) > 0)

    // A missing viewport or dirty list repaints the whole view. So does an empty dirty list that
    // comes with scene delta upserts or removals, since there are no rects to bound those changes.
    if (viewport == null || dirtyArr == null || hasSceneDeltaUpserts || hasSceneDeltaRemoved) {
      target.invalidate()
      return
    }

    // An empty dirty list with no scene delta changes means nothing needs repainting.
    if (dirtyArr.length() == 0) return

    // Scale is a percentage, so 150 becomes 1.5. The floor keeps a zero or negative scale from
    // collapsing every rect to a point.
    val scale = (viewport.optDouble("scale", 100.0) / 100.0).coerceAtLeast(0.0001)
    val offsetX = viewport.optDouble("offset_x", 0.0)
    val offsetY = viewport.optDouble("offset_y", 0.0)
    val content = ViewportCoords.contentTransform(frame)
    val contentScale = content?.scale ?: 1.0
    val contentOffsetX = content?.offsetX ?: 0.0
    val contentOffsetY = content?.offsetY ?: 0.0

    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxX = Double.NEGATIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY

    // Union of all dirty rects mapped into view coordinates, padded by 2px on each side.
    for (i in 0 until dirtyArr.length()) {
      val r = dirtyArr.optJSONObject(i) ?: continue
      // Each rect is mapped twice, first by the content transform and then by the viewport. For
      // example, x=10 and width=20 with content scale 2 and offset 5 gives 25..65. Viewport scale
      // 1.5 and offset 10 then gives 47.5..107.5, which padding widens to 45.5..109.5, giving left
      // 45 and right 110.
      val carrierX1 = contentOffsetX + (r.optDouble("x") * contentScale)
      val carrierY1 = contentOffsetY + (r.optDouble("y") * contentScale)
      val carrierX2 = contentOffsetX + ((r.optDouble("x") + r.optDouble("width")) * contentScale)
      val carrierY2 = contentOffsetY + ((r.optDouble("y") + r.optDouble("height")) * contentScale)
      val x1 = (carrierX1 * scale) + offsetX
      val y1 = (carrierY1 * scale) + offsetY
      val x2 = (carrierX2 * scale) + offsetX
      val y2 = (carrierY2 * scale) + offsetY

      minX = min(minX, x1 - 2.0)
      minY = min(minY, y1 - 2.0)
      maxX = max(maxX, x2 + 2.0)
      maxY = max(maxY, y2 + 2.0)
    }

    // The bounds stay infinite when no entry is an object. A rect missing x, y, width or height
    // reads as NaN, which makes the bounds NaN. In both cases nothing is invalidated.
    if (!minX.isFinite() || !minY.isFinite() || !maxX.isFinite() || !maxY.isFinite()) return

    // The bounds are clamped to the view. A union lying wholly off-screen yields an empty Rect,
    // which is skipped.
    val left = floor(minX.coerceAtLeast(0.0)).toInt()
    val top = floor(minY.coerceAtLeast(0.0)).toInt()
    val right = ceil(maxX.coerceAtMost(target.width.toDouble())).toInt()
    val bottom = ceil(maxY.coerceAtMost(target.height.toDouble())).toInt()

    val rect = Rect(left, top, right, bottom)
    if (!rect.isEmpty) target.invalidate(rect)
  }

  fun send(json: String) {
    if (destroyed) return
    // `destroyed` is checked again on the executor thread because destruction can happen after a
    // send is queued. The single thread keeps sends in call order.
    executeEngineCallback {
      if (!destroyed) {
        session?.send(json)
      }
    }
  }

  private fun executeEngineCallback(task: Runnable) {
    ShutdownSafeExecutor.execute(engineCallbackExecutor, task)
  }

  private fun onSyncEnvelope(envelope: String) {
    // Until the sync coordinator is set up, every delegating member is a no-op or returns a
    // default.
    if (!::syncCoordinator.isInitialized) return
    syncCoordinator.onLocalSyncOut(envelope)
  }

  private fun onLiveStrokeEnvelope(envelope: String) {
    if (!::syncCoordinator.isInitialized) return
    syncCoordinator.onLocalLiveStrokeOut(envelope)
  }

  fun addSyncData(data: Any) {
    if (!::syncCoordinator.isInitialized) return
    syncCoordinator.addSyncData(data)
  }

  fun addAckData(data: Any) {
    if (!::syncCoordinator.isInitialized) return
    syncCoordinator.addAckData(data)
  }

  fun syncAndReload() {
    if (!::syncCoordinator.isInitialized) return
    syncCoordinator.syncAndReload()
  }

  fun renderHistoryData(data: Any) {
    if (!::syncCoordinator.isInitialized) return
    syncCoordinator.renderHistoryData(data)
  }

  fun getSyncTime(): Int {
    if (!::syncCoordinator.isInitialized) return 0
    return syncCoordinator.getSyncTime()
  }

  fun setSyncFps(fps: Int) {
    if (!::syncCoordinator.isInitialized) return
    syncCoordinator.setSyncFps(fps)
  }

  var isDataSyncEnable: Boolean
    get() = if (::syncCoordinator.isInitialized) syncCoordinator.isDataSyncEnable else true
    set(value) {
      if (!::syncCoordinator.isInitialized) return
      syncCoordinator.isDataSyncEnable = value
    }

  val pendingSyncOpsCount: Int
    get() = if (::syncCoordinator.isInitialized) syncCoordinator.getPendingSyncOpsCount() else 0

  fun clearLocalSyncOutbox() {
    if (!::syncCoordinator.isInitialized) return
    syncCoordinator.clearLocalSyncOutbox()
  }

  fun updateCredentials(token: String) {
    val normalized = token.trim()
    // A blank token is rejected before the Room API client is checked.
    if (normalized.isEmpty()) {
      throw IllegalArgumentException("Room Token is required")
    }
    val client = roomApiClient
      ?: throw IllegalStateException("Room API unavailable; cannot update credentials")
    client.updateToken(normalized)
    if (::syncCoordinator.isInitialized) {
      syncCoordinator.onCredentialsUpdated()
    }
  }

  fun startRecording(externalRef: String? = null): RecordingSession {
    val client = roomApiClient
      ?: throw IllegalStateException("Room API unavailable; cannot start recording")
    val response = client.startRecording(externalRef)
    // The active id is set only after the call returns, so a failed start leaves it unchanged.
    activeRecordingId = response.recordingId
    return response
  }

  fun stopRecording(recordingId: String? = null): RecordingSession {
    val client = roomApiClient
      ?: throw IllegalStateException("Room API unavailable; cannot stop recording")
    val targetId = (recordingId ?: activeRecordingId).orEmpty().trim()
    if (targetId.isEmpty()) {
      throw IllegalStateException("no active recording to stop")
    }
    val response = client.stopRecording(targetId)
    // The active id is cleared only when the stopped recording is the active one. An explicit id
    // for another recording leaves it set.
    if (activeRecordingId == targetId) {
      activeRecordingId = null
    }
    return response
  }

  private fun jsonObjectToMap(json: JSONObject): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    for (key in json.keys()) {
      val raw = json.get(key)
      result[key] = when (raw) {
        is JSONObject -> jsonObjectToMap(raw)
        is JSONArray -> (0 until raw.length()).map {
          val value = raw.get(it)
          if (value is JSONObject) jsonObjectToMap(value) else value
        }
        JSONObject.NULL -> null
        else -> raw
      }
    }
    return result
  }

  private fun sendEvent(type: String, block: ((JSONObject) -> Unit)? = null) {
    send(if (block == null) PlatformEvents.simple(type) else PlatformEvents.withType(type, block))
  }

  private fun syncViewportEvents(frame: JSONObject) {
    val scale = SessionRead.getBoardScale(frame)
    val scroll = SessionRead.getBoardScroll(frame)

    val lastScale = lastViewportScale
    // The first frame only records a baseline, so scale and scroll events fire only on later
    // changes.
    if (lastScale != null && scale != lastScale) {
      emit("DK_BOARD_SCALE_CHANGE", arrayOf(mapOf("id" to initParams.id, "reason" to "scale")))
    }

    val previousScroll = lastViewportScroll
    if (previousScroll != null &&
      (scroll.first != previousScroll.first || scroll.second != previousScroll.second)
    ) {
      emit(
        "DK_BOARD_SCROLL_CHANGED",
        arrayOf(
          mapOf(
            "id" to initParams.id,
            "x" to scroll.first.toInt(),
            "y" to scroll.second.toInt(),
          ),
        ),
      )
    }

    lastViewportScale = scale
    lastViewportScroll = scroll
  }

  private fun syncHistoryEvents(frame: JSONObject) {
    val canUndo = frame.optBoolean("can_undo", false)
    val canRedo = frame.optBoolean("can_redo", false)
    // The cached flags start as null, so the first frame always emits both undo and redo states.
    if (lastCanUndo != canUndo) {
      emit("DK_OPERATE_CANUNDO_STATUS_CHANGED", arrayOf(mapOf("enable" to canUndo)))
      lastCanUndo = canUndo
    }
    if (lastCanRedo != canRedo) {
      emit("DK_OPERATE_CANREDO_STATUS_CHANGED", arrayOf(mapOf("enable" to canRedo)))
      lastCanRedo = canRedo
    }
  }

  private fun syncSelectionEvents(frame: JSONObject) {
    val selectedIds = SessionRead.getSelectedIds(frame)
    val prev = lastSelectedIds
    // A null previous list means the first frame always emits, even when nothing is selected.
    val changed = prev == null || prev.size != selectedIds.size || prev.zip(selectedIds).any { (a, b) -> a != b }
    if (!changed) return
    // A copy is stored, so later changes to the returned list cannot affect the comparison.
    lastSelectedIds = selectedIds.toList()
    emit("DK_SELECTED_ELEMENTS", arrayOf(mapOf("ids" to selectedIds)))
  }

}
