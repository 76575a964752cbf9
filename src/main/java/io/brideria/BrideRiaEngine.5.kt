package io.brideria

import android.os.Handler
import android.os.Looper
import io.brideria.bridge.CoursewareMap
import io.brideria.bridge.CoursewarePage
import io.brideria.bridge.CoursewarePayload
import io.brideria.bridge.CoursewareRead
import io.brideria.bridge.ManifestParseResult
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.SessionRead
import io.brideria.bridge.ViewportCoords
import io.brideria.courseware.CoursewareLoadingOverlay
import io.brideria.courseware.MediaHost
import io.brideria.courseware.MediaSync
import io.brideria.render.ImageCache
import io.brideria.render.SharedRasterRenderer
import org.json.JSONObject

// This file shows one part of the BrideRiaEngine class. The part covers board
// control, media playback, and courseware loading and rendering.
// Members used here but declared elsewhere in the class:
//   fun send(json: String)
//   private fun resetBody(obj: JSONObject)
//   private fun addBoardBody(boardId: String, opts: Map<*, *>?, obj: JSONObject)
//   private fun deleteBoardBody(boardId: String, obj: JSONObject)
//   private fun gotoBoardBody(boardId: String, obj: JSONObject)
//   private fun nextBoardBody(obj: JSONObject)
//   private fun prevBoardBody(obj: JSONObject)
//   private fun setBoardRatioBody(ratio: String, obj: JSONObject)
//   private fun setBoardScaleBody(clamped: Int, obj: JSONObject)
//   private fun setBoardScrollBody(x: Int, y: Int, obj: JSONObject)
//   private fun setBoardRemarkBody(boardId: String, remark: String, obj: JSONObject)
class BrideRiaEngine {

  private lateinit var initParams: BrideRiaInitParams
  private lateinit var emit: (type: String, payload: Array<out Any?>) -> Unit

  private var session: NativeEngine.EngineSession? = null
  internal var view: BrideRiaView? = null
  private var lastFrame: JSONObject? = null
  private var currentCoursewareFileId: String? = null
  private var mediaHost: MediaHost? = null
  private val mediaSync = MediaSync()
  private var coursewareLoading: CoursewareLoadingOverlay? = null
  private lateinit var imageCache: ImageCache
  private var renderer: SharedRasterRenderer? = null
  private lateinit var mainHandler: Handler

  /**
   * The surface_destroyed event goes out before the session is torn down, and the renderer field
   * is cleared before destroy() runs, so nothing reads the renderer through this field while it is
   * being destroyed.
   */
  private fun releaseNativeSession() {
    send(PlatformEvents.simple("surface_destroyed"))
    session?.destroy()
    session = null
    imageCache.release()
    val dyingRenderer = renderer
    renderer = null
    dyingRenderer?.destroy()
  }

  fun refresh() {
    send(PlatformEvents.simple("refresh"))
  }

  fun reset() {
    send(PlatformEvents.withType("reset") {
      resetBody(this)
    })
  }

  fun addBoard(options: Any?): String {
    val opts = options as? Map<*, *>
    // The id is made here and returned straight away, whether or not the engine accepts the
    // add_board event.
    val boardId = "board-${System.currentTimeMillis()}"
    send(PlatformEvents.withType("add_board") {
      addBoardBody(boardId, opts, this)
    })
    return boardId
  }

  fun deleteBoard(boardId: String) {
    send(PlatformEvents.withType("delete_board") {
      deleteBoardBody(boardId, this)
    })
  }

  fun gotoBoard(boardId: String) {
    send(PlatformEvents.withType("goto_board") {
      gotoBoardBody(boardId, this)
    })
  }

  fun nextBoard() {
    send(PlatformEvents.withType("next_board") {
      nextBoardBody(this)
    })
  }

  fun prevBoard() {
    send(PlatformEvents.withType("prev_board") {
      prevBoardBody(this)
    })
  }

  fun getBoardList(): List<String> = SessionRead.getBoardList(lastFrame)

  fun getCurrentBoard(): String = SessionRead.getCurrentBoard(lastFrame)

  fun getBoardRatio(): String = SessionRead.getBoardRatio(lastFrame)

  fun setBoardRatio(ratio: String) {
    send(PlatformEvents.withType("set_board_ratio") {
      setBoardRatioBody(ratio, this)
    })
  }

  fun getBoardScale(): Int = SessionRead.getBoardScale(lastFrame)

  fun setBoardScale(scale: Int) {
    // The range comes from the last frame. With a range of (50, 300), a request of 500 is sent as
    // 300 and 10 is sent as 50.
    val range = SessionRead.getScaleRange(lastFrame)
    val clamped = scale.coerceIn(
      range.first,
      range.second,
    )
    send(PlatformEvents.withType("set_board_scale") {
      setBoardScaleBody(clamped, this)
    })
  }

  /**
   * Read the canvas scroll offset from the last frame.
   */
  fun getBoardScroll(): Map<String, Int> {
    // toInt() truncates toward zero, so a scroll of -12.7 is reported as -12.
    val (x, y) = SessionRead.getBoardScroll(lastFrame)
    return mapOf("x" to x.toInt(), "y" to y.toInt())
  }

  fun setBoardScroll(x: Int, y: Int) {
    send(PlatformEvents.withType("viewport_scroll") {
      setBoardScrollBody(x, y, this)
    })
  }

  /**
   * Read the logical (view-points) client size dimensions from the active view.
   */
  fun getBoardClientSize(): Map<String, Int> {
    val (w, h) = ViewportCoords.logicalSize(view)
    return mapOf("width" to w, "height" to h)
  }

  fun getBoardRemark(boardId: String): String = SessionRead.getBoardRemark(lastFrame, boardId)

  fun setBoardRemark(boardId: String, remark: String) {
    send(PlatformEvents.withType("set_board_remark") {
      setBoardRemarkBody(boardId, remark, this)
    })
  }

  fun addTranscodeFile(manifest: Any, baseUrl: String? = null): String {
    // A manifest that fails to parse returns "" after a DK_WARNING with code 5, and nothing is
    // sent to the engine.
    return when (val parsed = CoursewareMap.parseManifest(manifest, baseUrl)) {
      is ManifestParseResult.Err -> {
        emit("DK_WARNING", arrayOf(mapOf(
          "code" to 5,
          "message" to CoursewareMap.errorMessage(parsed.error),
        )))
        ""
      }
      is ManifestParseResult.Ok -> loadStaticCourseware(parsed.payload)
    }
  }

  fun addImagesFile(urls: List<String>, title: String?): String {
    val payload = CoursewareMap.buildImagesFilePayload(urls, title) ?: return ""
    return loadStaticCourseware(payload)
  }

  fun addVideoFile(url: String, title: String?): String {
    val payload = CoursewareMap.buildVideoFilePayload(url, title) ?: return ""
    return loadStaticCourseware(payload)
  }

  fun addAudioElement(
    id: String,
    url: String,
    x: Double,
    y: Double,
    width: Double,
    height: Double,
    global: Boolean,
  ) {
    send(PlatformEvents.addAudioElement(id, url, x, y, width, height, global))
  }

  // --- Media façade: forwarded to the app-local media host, if any ---
  fun playMedia(key: String): Unit? = mediaHost?.play(key)
  fun pauseMedia(key: String): Unit? = mediaHost?.pause(key)
  fun seekMedia(key: String, time: Int): Unit? = mediaHost?.seek(key, time)
  fun muteMedia(key: String, mute: Boolean): Unit? = mediaHost?.mute(key, mute)
  fun setMediaVolume(key: String, volume: Int): Unit? = mediaHost?.setVolume(key, volume)
  /**
   * 100 is reported when there is no media host.
   */
  fun getMediaVolume(key: String): Int = mediaHost?.getVolume(key) ?: 100

  fun setShowVideoControl(show: Boolean): Unit? = mediaHost?.setShowVideoControl(show)
  fun setEnableAudioControl(enable: Boolean): Unit? = mediaHost?.setEnableAudioControl(enable)
  fun setShowPPTAudioControls(show: Boolean): Unit? = mediaHost?.setShowPPTAudioControls(show)
  fun setVideoFileDrawEnable(enable: Boolean): Unit? = mediaHost?.setVideoFileDrawEnable(enable)
  fun soundMuteForPPT(mute: Boolean): Unit? = mediaHost?.soundMuteForPPT(mute)

  fun setSyncAudioStatusEnable(enable: Boolean) = mediaSync.setSyncAudioStatusEnable(enable)
  fun setSyncVideoStatusEnable(enable: Boolean) = mediaSync.setSyncVideoStatusEnable(enable)
  fun startSyncVideoStatus() = mediaSync.startSyncVideoStatus()
  fun stopSyncVideoStatus() = mediaSync.stopSyncVideoStatus()

  /**
   * Apply an inbound media sync payload to the media host. Returns true if the
   * payload was a sync frame and was handled, false otherwise.
   */
  private fun applyMediaSyncInbound(payload: Any?): Boolean {
    val inbound = mediaSync.parseInbound(payload) ?: return false
    val key = inbound.optString("key")
    val action = inbound.optString("action")
    // A missing or non-numeric position gives NaN, and NaN.toInt() is 0, so the media is seeked to
    // the start.
    val pos = inbound.optDouble("position").toInt()
    when (action) {
      "play" -> {
        // The seek comes before play or pause so that playback resumes at the position carried in
        // the sync frame.
        mediaHost?.seek(key, pos)
        mediaHost?.play(key)
      }
      "pause" -> {
        mediaHost?.seek(key, pos)
        mediaHost?.pause(key)
      }
      "seek" -> mediaHost?.seek(key, pos)
      "state" -> {
        // Treated like play; host can ignore.
        mediaHost?.seek(key, pos)
        mediaHost?.play(key)
      }
      else -> { /* ignore */ }
    }
    // Any parsed sync frame counts as handled, including one with an unknown action.
    return true
  }

  private fun loadStaticCourseware(payload: CoursewarePayload): String {
    // This id is stored before the engine is asked, so it is also kept when the load is rejected
    // below.
    currentCoursewareFileId = payload.fileId
    // Show the loading overlay while the first page loads.
    val firstPage = payload.pages.firstOrNull()
    if (firstPage != null) {
      coursewareLoading?.show("课件加载中…")
      emit(
        "DK_COURSEWARE_STATUS_CHANGED",
        arrayOf(mapOf(
          "id" to initParams.id,
          "fileId" to payload.fileId,
          "pageIndex" to 0,
          "status" to "loading",
        )),
      )
    }
    val msg = PlatformEvents.loadCourseware(payload)
    // With no session, rc is -1, and this takes the same error path as an engine reject.
    val rc = session?.send(msg) ?: -1
    if (rc != 0) {
      // The overlay is hidden even when no first page was shown. That is harmless because hide()
      // only acts on an overlay that exists.
      hideCoursewareLoading()
      // An engine reject is otherwise silent; report it so consumers can react.
      emit(
        "DK_WARNING",
        arrayOf(mapOf(
          "code" to 5,
          "message" to "load_courseware rejected by engine (rc=$rc)",
        )),
      )
      emit(
        "DK_COURSEWARE_STATUS_CHANGED",
        arrayOf(mapOf(
          "id" to initParams.id,
          "fileId" to payload.fileId,
          "pageIndex" to 0,
          "status" to "error",
          "reason" to "engine_rc_$rc",
        )),
      )
      return ""
    }
    // Start loading the first page so the canvas isn't empty.
    if (firstPage != null) {
      kickCoursewarePageLoad(firstPage)
    }
    // DK_ADDTRANSCODEFILE is only emitted once the engine has accepted the load.
    emit("DK_ADDTRANSCODEFILE", arrayOf(mapOf("fileId" to payload.fileId)))
    return payload.fileId
  }

  private fun kickCoursewarePageLoad(page: CoursewarePage) {
    // A URL that failed before is retried rather than skipped.
    imageCache.forgetAssetFailure(page.url)
    // A page is treated as SVG if either its format says so or its URL contains ".svg" in any
    // case.
    val isSvg = page.format == "svg" || page.url.contains(".svg", ignoreCase = true)
    if (!isSvg) {
      imageCache.load(page.url, false, courseware = true)
      return
    }
    imageCache.prefetchSvgBytes(page.url)
    val frame = lastFrame
    val vp = frame?.optJSONObject("viewport")
    val handle = view
    val logicalScale = if (handle != null) ViewportCoords.density(handle) else 1f
    // This prefers the frame's viewport width. Otherwise it uses the view's pixel width in logical
    // units, for example 1080 px at density 2.5 gives 432. With neither, it is 0.
    val vpW = vp?.optDouble("width", 0.0)?.toFloat()?.takeIf { it > 0f }
      ?: handle?.let { it.width / logicalScale } ?: 0f
    val vpH = vp?.optDouble("height", 0.0)?.toFloat()?.takeIf { it > 0f }
      ?: handle?.let { it.height / logicalScale } ?: 0f
    // The board scale is a percentage: 150 becomes 1.5. The floor of 1 keeps the factor at 0.01 or
    // above.
    val scale = (SessionRead.getBoardScale(lastFrame).coerceAtLeast(1) / 100f)
    // Two rasters of the same page are sized here, a full one capped at 3072 and a preview capped
    // at 1024.
    val full = ImageCache.coursewareRasterSize(
      page.width.toFloat(), page.height.toFloat(), vpW, vpH, logicalScale, scale, 3072,
    )
    val preview = ImageCache.coursewareRasterSize(
      page.width.toFloat(), page.height.toFloat(), vpW, vpH, logicalScale, scale, 1024,
    )
    imageCache.loadCoursewareProgressive(
      page.url,
      full.width,
      full.height,
      preview.width,
      preview.height,
      borderId = 0,
      allowUpscale = full.capped,
    )
  }

  private fun pageIndexForUrl(url: String, fileId: String): Int {
    // The result is -1 for an empty fileId, and also when the URL is not among the file's
    // thumbnails.
    if (fileId.isEmpty()) return -1
    val urls = CoursewareRead.getThumbnailImages(lastFrame, fileId)
    return urls.indexOf(url)
  }

  private fun hideCoursewareLoading() {
    val hide = Runnable { coursewareLoading?.hide() }
    // The overlay is hidden inline on the main thread and posted to it from any other thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      hide.run()
    } else {
      mainHandler.post(hide)
    }
  }

  /** Returns optString(key) unless the key is absent, JSON null, empty, or the string "null". */
  private fun JSONObject.optionalString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    // org.json's optString turns JSON null into the text "null", which is why that string also
    // counts as absent.
    val v = optString(key, "")
    return if (v.isEmpty() || v == "null") null else v
  }
}
