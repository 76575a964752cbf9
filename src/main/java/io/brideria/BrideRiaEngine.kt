/*
 * Connects a native whiteboard session to an Android view and to the host app, which receives
 * every result through the single `emit` callback as an event type plus payload array.
 * `attachView` builds the renderer, cursor, overlays and courseware/media hosts, then bootstraps
 * once on a background executor: a local license check, or a cloud session fetch followed by
 * history loading. Bootstrap creates the native session and the `SyncCoordinator`. Host calls
 * become JSON commands that `send` queues on one callback thread. Engine frames are decoded off
 * the main thread, then stored on it as `lastFrame`; getters read that frame, and it is diffed
 * against the previous one to emit change events. Touches are routed to pinch-zoom, pan, text
 * editing or world-space pointer events, and `destroy` tears everything down in a fixed order.
 */
package io.brideria

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import io.brideria.BrideRiaConstants.BrideRiaEraserMode.BRIDERIA_ERASER_MODE_PIECE
import io.brideria.BrideRiaConstants.BrideRiaEraserMode.BRIDERIA_ERASER_MODE_WHOLE
import io.brideria.BrideRiaConstants.ErrorCode.BRIDERIA_ERROR_INIT
import io.brideria.BrideRiaConstants.LogLevel
import io.brideria.BrideRiaConstants.WarningCode.BRIDERIA_WARNING_ASSET_LOAD_FAILED
import io.brideria.BrideRiaConstants.WarningCode.BRIDERIA_WARNING_H5FILE_ALREADY_EXISTS
import io.brideria.BrideRiaConstants.WarningCode.BRIDERIA_WARNING_ILLEGAL_OPERATION
import io.brideria.bridge.CoursewareMap
import io.brideria.bridge.CoursewarePage
import io.brideria.bridge.CoursewarePayload
import io.brideria.bridge.CoursewareRead
import io.brideria.bridge.GestureTimestampMapper
import io.brideria.bridge.ManifestParseResult
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.SessionRead
import io.brideria.bridge.TextInputOverlay
import io.brideria.bridge.TextMap
import io.brideria.bridge.ToolMap
import io.brideria.bridge.ViewportCoords
import io.brideria.courseware.CoursewareHost
import io.brideria.courseware.CoursewareLoadingOverlay
import io.brideria.courseware.MediaDefaults
import io.brideria.courseware.MediaHost
import io.brideria.courseware.MediaSync
import io.brideria.cursor.CursorController
import io.brideria.defaults.EngineDefaults
import io.brideria.license.LicenseRuntimeBinding
import io.brideria.license.LicenseVerifier
import io.brideria.license.LicenseVerifyResult
import io.brideria.render.ImageCache
import io.brideria.render.SharedRasterRenderer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * The `emit` callback is the only way events reach the host app: a type string such as "DK_INIT"
 * plus a payload array, usually holding one map. It is called from the main thread, the bootstrap
 * thread or the caller's thread, depending on the path.
 */
class BrideRiaEngine internal constructor(
    private val context: Context,
    val initParams: BrideRiaInitParams,
    private val emit: (type: String, payload: Array<Any?>) -> Unit
) {
    /**
     * Null until `createEngineAndSync` succeeds, and null again after `releaseNativeSession`.
     * While it is null, `send` drops commands, the JSON import/export calls return null or -1, and
     * `loadStaticCourseware` treats it as return code -1.
     */
    private var session: NativeEngine.EngineSession? = null
    /** The host [BrideRiaView]; drives resize and repaints. */
    internal var view: BrideRiaView? = null
    /**
     * Set once by `destroy` and never cleared. `send`, frame callbacks and every posted runnable
     * check it, so work queued before destruction does nothing afterwards.
     */
    private var destroyed = false
    /**
     * Written only on the main thread by `finishBootstrapSuccess`. `attachView` uses it to choose
     * between announcing a new surface to the existing session and starting a bootstrap.
     */
    private var bootstrapped = false
    /**
     * Counted down when a bootstrap attempt ends, on success or failure. A `CountDownLatch` cannot
     * be reset, so after the first attempt `awaitReady` returns at once and relies on
     * `bootstrapError` for the outcome.
     */
    private val bootstrapLatch = CountDownLatch(1)
    /**
     * Set by `failBootstrap` and cleared by `finishBootstrapSuccess`. An `AtomicReference` so that
     * `awaitReady` on any thread sees the latest value.
     */
    private val bootstrapError = AtomicReference<Throwable?>(null)
    /**
     * The logger's client id is the user id, the same value `createEngineAndSync` sends as both
     * `user_id` and `client_id` in the collaboration context.
     */
    val operationLogger = OperationLogger(
        sid = OperationLogger.createSessionId(),
        boardId = initParams.roomId,
        userId = initParams.userId,
        clientId = initParams.userId
    )
    /**
     * Created only on the cloud bootstrap path. It stays null in the local edition, where logged
     * actions therefore have no reporter sink.
     */
    private var actionReporter: ActionReporter? = null
    /**
     * Runs the blocking bootstrap work (license check, session fetch, engine creation, history
     * load) on one thread, so at most one attempt does that work at a time.
     */
    private val cloudBootstrapExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Every `send` runs `session.send` on this single daemon thread. Commands therefore reach the
     * native session in the order `send` was called, and the UI thread never waits on it.
     */
    private val engineCallbackExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "brideria-engine-callback").apply { isDaemon = true }
        }
    /**
     * Latest decoded (image-materialized) frame the renderer paints; null until the first frame.
     * The getters read this frame. A setter only sends an event and never updates it, so reading
     * right after setting can return the old value.
     */
    private var lastFrame: JSONObject? = null
    /**
     * Computed only as `historyReady && serverCanDraw && requestedDrawEnabled`, except for one
     * direct write on the local bootstrap thread. `onTouchEvent` returns false while it is false,
     * which also blocks pinch-zoom, pan and text placement.
     */
    private var drawEnabled = false
    // 服务端是强权：canDraw=false 时始终不可绘制；客户端仅作额外裁剪
    private var serverCanDraw = true
    /**
     * Read from `authConfig.drawEnable` (missing means true) in `attachView` and again during
     * bootstrap, and changed later by `setDrawEnable`.
     */
    private var requestedDrawEnabled = true
    // 历史数据加载完成前禁止绘制
    private var historyReady = false

    // init 时下发的缩放区间与开关
    /** Scale range from `config.scaleRange`. */
    private var initScaleRange: Pair<Int, Int> = Pair(EngineDefaults.DEFAULT_SCALE_MIN, EngineDefaults.DEFAULT_SCALE_MAX)
    /**
     * Read from `authConfig.enableScaleTool` during bootstrap (missing means true). When it is
     * false, multi-finger touches fall through to the tool handlers.
     */
    internal var enableScaleTool: Boolean = true

    // 双指捏合检测：当 enableScaleTool=true 时启用
    private var textOverlay: TextInputOverlay? = null
    /**
     * Created on first use, so a board that never sees a multi-finger touch never builds a
     * detector.
     */
    private val scaleDetector: ScaleGestureDetector by lazy {
        ScaleGestureDetector(context, ScaleListener(this))
    }

    // === State change tracking for event emission (avoid noise) ===
    private var lastCanUndo: Boolean? = null
    private var lastCanRedo: Boolean? = null
    private var lastSelectedIds: List<String>? = null
    private var lastBoardIds: List<String>? = null
    private var lastCurrentBoardId: String? = null
    /**
     * Scale and scroll baselines. The first frame only records them, and later frames emit when
     * either differs from the previous frame.
     */
    private var lastViewportScale: Int? = null
    private var lastViewportScroll: Pair<Float, Float>? = null

    // === 场景拖拽 ===
    private var panDragOrigin: Pair<Float, Float>? = null

    // 指针事件的时间戳映射
    private val pointerTimestamps = GestureTimestampMapper()

    // === Courseware host ===
    private var currentCoursewareFileId: String? = null

    // === 光标控制器 ===
    private var cursorController: CursorController? = null

    /** Requested active tool kind; cleared once a decoded frame reports it. */
    private var requestedToolKind: String? = null
    /**
     * Initial text for a new text box opened on empty canvas. `setTextValue` replaces it, and a
     * committed add or update sets it to the empty string, so later new boxes open empty.
     */
    private var pendingTextValue: String = "\u53CC\u51FB\u7F16\u8F91"
    /**
     * Id of the existing text element being edited. When it is non-null, a commit sends
     * `update_text` for that id instead of `add_text` at the tapped point.
     */
    private var editingTextId: String? = null

    /**
     * Exists only while attached to a view whose parent is a `FrameLayout`; otherwise courseware
     * callbacks and media calls have no host and do nothing.
     */
    private var coursewareHost: CoursewareHost? = null
    private var mediaHost: MediaHost? = null
    /**
     * Outlives view attachments: `detachView` only unbinds it, while `destroy` ends it.
     */
    private val mediaSync = MediaSync()

    // === 课件原生 loading 动画 ===
    private var coursewareLoading: CoursewareLoadingOverlay? = null
    /** Bootstrap loading and error overlays, mounted lazily on the view's parent. */
    private var bootstrapLoading: BootstrapLoadingOverlay? = null
    /**
     * Like the loading overlay, it is recreated on demand by `failBootstrap` if `attachView` could
     * not mount it yet.
     */
    private var bootstrapErrorOverlay: BootstrapErrorOverlay? = null

    /**
     * Both reporters of the image cache check isInitialized, so asset failures that arrive before
     * this is assigned are dropped rather than forwarded.
     */
    private lateinit var syncCoordinator: SyncCoordinator

    // === IM 桥接 ===
    private var imBridge: ImBridge? = null

    // === Cloud room api / recording ===
    private var roomApiClient: RoomApiClient? = null

    /**
     * Volatile so a recording id written on one thread is seen by reads on another.
     * `startRecording` sets it, and `stopRecording` clears it only when the stopped id matches.
     */
    @Volatile
    var activeRecordingId: String? = null
        private set

    // === image cache ===
    // 图片解码完成后在主线程用最近一帧重新渲染。
    // Any cache warning hides the loading overlay before it is reported, so the overlay does not
    // stay up after a failed fetch.
    private val imageCache: ImageCache = ImageCache(
        {
            // Re-preparing `lastFrame` lets the renderer pick up a newly decoded image without
            // waiting for another engine frame. Nothing happens before the first frame or after
            // `destroy`.
            mainHandler.post {
                if (destroyed) return@post
                val f = lastFrame ?: return@post
                renderer?.prepareFrame(f)
            }
        },
        onError = { url, reason ->
            hideCoursewareLoading()
            emit("DK_WARNING", arrayOf(mapOf("code" to BRIDERIA_WARNING_ASSET_LOAD_FAILED, "message" to "$reason ($url)")))
        },
        onWaitingForSignedUrl = { url ->
            val layer = CoursewareRead.getCoursewareLayer(lastFrame)
            val fileId = layer?.optionalString("resource_id") ?: currentCoursewareFileId ?: ""
            if (fileId.isNotEmpty() && ::syncCoordinator.isInitialized) {
                // The file id comes from the layer's `resource_id`, then
                // `currentCoursewareFileId`, else an empty string; an empty id means the wait is
                // not reported.
                syncCoordinator.onCoursewareAssetFailed(
                    fileId = fileId,
                    url = url,
                    reason = COURSEWARE_WAITING_FOR_SIGNED_URL
                )
            }
        },
        onCoursewareStatus = { event ->
            val layer = CoursewareRead.getCoursewareLayer(lastFrame)
            val currentUrl = layer?.optionalString("image_url")
            val fileId = layer?.optionalString("resource_id") ?: currentCoursewareFileId ?: ""
            val pageIndex = if (currentUrl == event.url) {
                // If the status is for the image on screen, the layer's own `page_index` is used.
                // Otherwise the URL is looked up among the file's thumbnails, e.g. the third
                // thumbnail gives 2, and an unknown URL gives -1.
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
                // Only "error" statuses are passed to the coordinator as asset failures; "loading"
                // and "ready" are only emitted to the app.
                syncCoordinator.onCoursewareAssetFailed(
                    fileId = fileId,
                    url = event.url,
                    reason = event.reason.orEmpty()
                )
            }
            val visible = event.url == currentUrl || (currentUrl == null && pageIndex == 0)
            when (event.status) {
                "loading" -> if (visible) mainHandler.post { coursewareLoading?.show("课件加载中…（第 ${pageIndex + 1} 步）") }
                "ready", "error" -> hideCoursewareLoading()
            }
        },
        onPerformance = { event ->
            operationLogger.action(
                action = "courseware.asset.${event.phase}",
                result = "ok",
                phase = "ok",
                detail = mapOf(
                    "url" to event.url,
                    "duration_ms" to event.durationMs,
                    "width" to event.width,
                    "height" to event.height,
                    "quality" to event.quality
                )
            )
        },
        authHeaders = { url -> roomApiClient?.authorizedHeaders(url).orEmpty() }
    )

    // === 共享渲染 ===
    private var renderer: SharedRasterRenderer? = null

    // === Surface 引导 ===
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True from the start of an attempt until its completion runnable runs on the main thread. It
     * stops `bootstrapIfNeeded` from starting a second attempt while the first is still running.
     */
    private var bootstrapping = false

    /**
     * Binds this engine to a view. It builds the per-view renderer, cursor controller, overlays
     * and courseware/media hosts, then either tells an existing session that a surface exists or
     * starts bootstrap. The final resize is posted so that it runs after layout.
     */
    fun attachView(brideRiaView: BrideRiaView) {
        if (destroyed) return
        if (this.view === brideRiaView) return
        // A different view is detached first, so its renderer, hosts and overlays are destroyed
        // before new ones are created for this view.
        if (this.view != null) detachView()
        this.view = brideRiaView
        brideRiaView.isClickable = true
        brideRiaView.isFocusable = true

        // 预加载深度限制在 0..2，默认 2。
        val cfg = initParams.config
        // Clamped preload depth: config 5 gives 2, -1 gives 0, and a missing or non-numeric value
        // gives 2.
        val preloadDepth = ((cfg?.get("preloadDepth") as? Number)?.toInt() ?: 2).coerceIn(0, 2)
        renderer = SharedRasterRenderer(
            host = brideRiaView,
            imageCache = imageCache,
            preloadDepth = preloadDepth,
            onCoursewarePainted = { hideCoursewareLoading() },
        )
        // The view is bound only after `renderer` is set, so a paint triggered by binding already
        // has a renderer.
        brideRiaView.bindEngine(this)

        val authConfig = cfg?.get("authConfig") as? Map<*, *>
        if (authConfig != null) {
            // Applied only when `authConfig` is present; without it, any earlier `setDrawEnable`
            // value is kept.
            requestedDrawEnabled = (authConfig["drawEnable"] as? Boolean) ?: true
        }
        val cursorController = CursorController(brideRiaView.context).apply {
            // The system cursor defaults to enabled unless `authConfig.systemCursorEnable` is
            // exactly false.
            setSystemCursorEnable((authConfig?.get("systemCursorEnable") as? Boolean) ?: true)
        }
        this.cursorController = cursorController
        brideRiaView.bindCursorController(cursorController)
        // Pushes the current permission to the new cursor controller. Before history is ready this
        // is always false.
        applyDrawPermission()

        // 错误/加载浮层与课件、媒体宿主都挂在父 FrameLayout 上。
        val parent = brideRiaView.parent as? FrameLayout
        // Without a `FrameLayout` parent no overlays or hosts are mounted. Bootstrap overlays can
        // still be added later on demand; courseware and media hosts cannot.
        if (parent != null) {
            bootstrapErrorOverlay = BootstrapErrorOverlay(parent)
            bootstrapLoading = BootstrapLoadingOverlay(parent)
            // The courseware progress overlay exists only when `progressEnable` is exactly true,
            // so every show and hide call on it is otherwise a no-op.
            if ((authConfig?.get("progressEnable") as? Boolean) == true) {
                coursewareLoading = CoursewareLoadingOverlay(parent)
            }
            // Statuses for any file other than the current one are dropped, so a file that was
            // replaced or deleted cannot report into the app.
            coursewareHost = CoursewareHost(
                parent,
                brideRiaView,
                ::send,
                { fileId, status, url ->
                    if (currentCoursewareFileId != fileId) return@CoursewareHost
                    emit("coursewareStatus", arrayOf<Any?>(fileId, status, url))
                }
            )
            // The first callback's payload is emitted to the app as "mediaStatus"; the second's is
            // sent to the engine as JSON text. Both payloads are also handed to
            // `mediaSync.onLocalStatus`.
            mediaHost = MediaHost(
                parent,
                brideRiaView,
                { payload -> emit("mediaStatus", arrayOf<Any?>(payload)); mediaSync.onLocalStatus(payload) },
                { payload -> send(payload.toString()); mediaSync.onLocalStatus(payload) }
            )
            // `mediaSync` pulls the media snapshot on demand; once the host is gone, the supplier
            // returns an empty list.
            mediaSync.setSnapshot { mediaHost?.snapshot() ?: emptyList() }
        }

        // On re-attach after bootstrap the session already exists, so only the new surface is
        // announced. The first attach gets `surface_created` from `createEngineAndSync` instead.
        if (bootstrapped) {
            send(PlatformEvents.simple("surface_created"))
        } else {
            bootstrapIfNeeded()
        }
        // 布局完成后按 View 尺寸重设并重绘。
        brideRiaView.post {
            if (this.view === brideRiaView) {
                resizeToView()
                brideRiaView.invalidate()
            }
        }
    }

    /**
     * Undoes `attachView` but keeps the native session and sync state, so a later attach reuses
     * them. With `expected` set, a view can detach only itself and cannot tear down a newer
     * binding.
     */
    fun detachView(expected: BrideRiaView? = null) {
        if (destroyed || this.view == null) return
        if (expected != null && view !== expected) return
        closeTextOverlay()
        coursewareHost?.destroy(); coursewareHost = null
        mediaHost?.destroy(); mediaHost = null
        mediaSync.unbind()
        coursewareLoading?.destroy(); coursewareLoading = null
        bootstrapLoading?.destroy(); bootstrapLoading = null
        bootstrapErrorOverlay?.destroy(); bootstrapErrorOverlay = null
        // Queued before the view is unbound; the send executor delivers it to the session after
        // any commands already waiting.
        send(PlatformEvents.simple("surface_destroyed"))
        view?.bindCursorController(null)
        view?.bindEngine(null)
        cursorController = null
        // `renderer` is cleared before the old one is destroyed. A frame already decoding with the
        // old renderer then fails the `renderer !== r` check in its posted runnable and is
        // dropped.
        val old = renderer
        renderer = null
        view = null
        old?.destroy()
    }

    /** 判断是否正绑定到指定 surface。 */
    fun isAttachedTo(brideRiaView: BrideRiaView): Boolean = this.view === brideRiaView
    fun hasAttachedView(): Boolean = view != null

    /**
     * On the main thread this only reports the current state without waiting: both bootstrap paths
     * count the latch down inside runnables posted to the main looper, so waiting there could only
     * time out. Other threads wait up to `timeoutMs`.
     */
    fun awaitReady(timeoutMs: Long = EngineDefaults.ENGINE_BOOTSTRAP_TIMEOUT_MS) : Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return bootstrapped && bootstrapError.get() == null
        return bootstrapLatch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS) && bootstrapError.get() == null
    }

    // === 绘制权限分层 ===
    // 第一层：服务端 can_draw（服务端说了算，客户端不能覆盖）
    // 第二层：客户端 authConfig.drawEnable（只能收窄）
    // 最终 drawEnabled = historyReady && serverCanDraw && requestedDrawEnabled

    private fun applyDrawPermission() {
        // Every layer must allow drawing, e.g. server yes, app yes, history not loaded gives
        // false. A client cannot widen what the server or the history state forbids.
        drawEnabled = historyReady && serverCanDraw && requestedDrawEnabled
        // 同步到光标控制器。
        cursorController?.setDrawEnabled(drawEnabled)
    }

    /**
     * Starts one bootstrap per engine while attached. The local edition verifies the license and
     * skips history; the cloud edition checks the token, fetches and validates the session,
     * configures reporting, creates the engine and loads history before enabling drawing.
     */
    private fun bootstrapIfNeeded() {
        if (bootstrapped || destroyed || bootstrapping) return
        val view = view ?: return
        bootstrapping = true
        val cfg = initParams.config
        // Only the exact string "local" selects the local path; any other value, or none, takes
        // the cloud path.
        val productEdition = (cfg?.get("productEdition") as? String) ?: "cloud"
        val isLocal = productEdition == "local"
        if (isLocal) {
            cloudBootstrapExecutor.execute {
                try {
                    operationLogger.action("sdk.init", "start")
                    // An invalid license throws here, and the `catch` below turns that into
                    // `failBootstrap` on the main thread.
                    verifyLocalLicense(view)
                    requestedDrawEnabled = ((initParams.config?.get("authConfig") as? Map<*, *>)?.get("drawEnable") as? Boolean) ?: true
                    enableScaleTool = ((initParams.config?.get("authConfig") as? Map<*, *>)?.get("enableScaleTool") as? Boolean) ?: true
                    serverCanDraw = true
                    // Local edition 无服务端历史，直接视为 ready。
                    historyReady = true
                    // Written on the bootstrap thread so `createEngineAndSync` logs the right
                    // value. The main-thread `applyDrawPermission` call below recomputes it and
                    // also updates the cursor.
                    drawEnabled = serverCanDraw && requestedDrawEnabled
                    // Local mode: no room API, no broadcast transport and no data sync.
                    createEngineAndSync(view, true, null, dataSync = false, hasRoomIdentity = false)
                    // `bootstrapping` is cleared and the latch released only after
                    // `finishBootstrapSuccess`, so a caller woken by the latch already sees
                    // `bootstrapped` as true.
                    mainHandler.post {
                        applyDrawPermission()
                        finishBootstrapSuccess(hasRoomApi = false)
                        bootstrapping = false
                        bootstrapLatch.countDown()
                    }
                } catch (err: Throwable) {
                    mainHandler.post {
                        failBootstrap(err)
                        bootstrapping = false
                        bootstrapLatch.countDown()
                    }
                }
            }
            return
        }

        // A blank token fails at once on the calling thread, before any loading overlay is shown
        // or any background work starts.
        if (initParams.token.isBlank()) {
            failBootstrap(IllegalStateException("token is required for cloud productEdition"))
            bootstrapping = false
            bootstrapLatch.countDown()
            return
        }
        showBootstrapLoading()
        cloudBootstrapExecutor.execute {
            try {
                operationLogger.action("sdk.init", "start")
                // Throws when the client cannot be built from the init params, which routes to the
                // outer `catch`.
                val roomApi = RoomApiClient.fromInitParams(initParams)
                    ?: throw IllegalStateException("无法解析 SDK 服务地址")
                roomApiClient = roomApi
                // The reporter starts disabled because the session permissions are not known yet.
                // Actions logged from here on are queued into it.
                actionReporter = ActionReporter(
                    roomApi,
                    ActionReporterConfig(
                        enabled = false,
                        sdkVersion = BrideRia.version,
                        engineVersion = BrideRia.engineVersion,
                    )
                )
                operationLogger.setActionSink { actionEvent ->
                    actionReporter?.enqueue(actionEvent)
                }
                // Blocks the bootstrap thread until the session is fetched; an exception fails the
                // bootstrap.
                val session = roomApi.fetchSession()
                // The server session must match the trimmed init identity. Fields are checked in
                // the order appid, roomId, userId, and the first mismatch names the error: a wrong
                // room alone gives a message starting "roomId".
                val mismatch = listOf(
                    "appid" to (session.appId != initParams.appid.trim()),
                    "roomId" to (session.roomId != initParams.roomId.trim()),
                    "userId" to (session.userId != initParams.userId.trim())
                ).firstOrNull { it.second }
                if (mismatch != null) throw IllegalStateException("${mismatch.first} 与 Room Token 不一致")
                serverCanDraw = session.permissions.canDraw
                val canSync = session.permissions.canSync
                // Reporting is enabled only if the server grants `canReportActions` and the
                // session's action-report config is not explicitly disabled; a missing config
                // counts as enabled. Missing batch size or flush interval keep the defaults.
                actionReporter?.let { reporter ->
                    val base = ActionReporterConfig(
                        enabled = session.permissions.canReportActions && session.actionReport?.enabled != false,
                        sdkVersion = BrideRia.version,
                        engineVersion = BrideRia.engineVersion,
                    )
                    reporter.configure(base.copy(
                        batchSize = session.actionReport?.batchSize ?: base.batchSize,
                        flushIntervalMs = session.actionReport?.flushIntervalMs ?: base.flushIntervalMs,
                    ))
                }
                requestedDrawEnabled = ((initParams.config?.get("authConfig") as? Map<*, *>)?.get("drawEnable") as? Boolean) ?: true
                enableScaleTool = ((initParams.config?.get("authConfig") as? Map<*, *>)?.get("enableScaleTool") as? Boolean) ?: true
                // history ready 前禁止绘制。
                historyReady = false
                drawEnabled = false
                // App 配置只能收窄同步能力；服务端为强权，未授权时不能被本地 config 改成可同步。
                val dataSyncEnable = (((initParams.config?.get("authConfig") as? Map<*, *>)?.get("dataSyncEnable") as? Boolean) ?: true) && canSync
                // `canSync` is passed again as `hasRoomIdentity`, so `createEngineAndSync`
                // requires it a second time.
                createEngineAndSync(view, false, roomApi, dataSyncEnable, canSync)
                // 先完成历史加载，再放开绘制。
                val historyReady = syncCoordinator.loadInitialHistory()
                if (!historyReady) {
                    throw IllegalStateException("白板数据加载失败，请稍后重试")
                }
                // The `finally` releases the bootstrap flag and the latch even if finishing
                // throws, so `awaitReady` callers are not left waiting for the timeout.
                mainHandler.post {
                    try {
                        this@BrideRiaEngine.historyReady = true
                        applyDrawPermission()
                        finishBootstrapSuccess(hasRoomApi = true)
                    } catch (err: Throwable) {
                        failBootstrap(err)
                    } finally {
                        bootstrapping = false
                        bootstrapLatch.countDown()
                    }
                }
            } catch (err: Throwable) {
                // Catches every failure on the cloud path (address, network, identity mismatch,
                // engine creation, history) and reports it once on the main thread.
                mainHandler.post {
                    failBootstrap(err)
                    bootstrapping = false
                    bootstrapLatch.countDown()
                }
            }
        }
    }

    /**
     * Converts the pixel size to dp before telling the engine. For example, 1080×1920 px at
     * density 3 gives 360×640, and any side under one dp is raised to 1. Non-positive sizes are
     * ignored.
     */
    fun onSizeChanged(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val v = view ?: return
        val density = ViewportCoords.density(v)
        val widthDp = (width / density).toInt().coerceAtLeast(1)
        val heightDp = (height / density).toInt().coerceAtLeast(1)
        send(PlatformEvents.viewportResize(widthDp, heightDp, density))
    }

    private fun resizeToView() {
        val v = view ?: return
        // Sizes are raised to at least 1 px so an unmeasured view still passes the positive-size
        // check in `onSizeChanged`.
        onSizeChanged(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1))
    }

    // Engine frames may arrive off the main thread; view state is updated on the main handler.

    private fun onEngineFrame(frameJson: String) {
        if (destroyed) return
        val raw = JSONObject(frameJson)
        if (::syncCoordinator.isInitialized) {
            // Effects are forwarded before the renderer check, so sync keeps working while no view
            // is attached.
            syncCoordinator.onEngineEffects(raw.optJSONArray("effects"))
        }
        // Without a renderer the frame is not stored, so getters keep returning the last frame
        // seen while attached.
        val r = renderer ?: return
        val frame = r.materialize(raw)
        r.prepareFrame(frame)
        mainHandler.post {
            // Drop frames from a renderer that was replaced in the meantime.
            if (destroyed || renderer !== r) return@post
            // Viewport events are diffed before `lastFrame` is replaced. Hosts, repainting and the
            // other diffs then all see the new frame.
            syncViewportEvents(frame)
            lastFrame = frame
            // Clear the requested kind once the decoded frame reports it.
            if (requestedToolKind != null &&
                SessionRead.getActiveToolKind(frame) == requestedToolKind
            ) {
                requestedToolKind = null
            }
            coursewareHost?.sync(frame)
            mediaHost?.sync(frame)
            invalidateDirty(frame)
            syncHistoryEvents(frame)
            syncSelectionEvents(frame)
            syncBoardEvents(frame)
        }
    }

    /** Paint the latest decoded frame with the renderer. */
    fun render(canvas: Canvas) {
        // Nothing is painted until a frame has been stored and a renderer exists; the renderer
        // paints what `prepareFrame` last gave it.
        val frame = lastFrame ?: return
        val r = renderer ?: return
        r.render(canvas)
    }

    /**
     * Runs on the main thread at the end of either bootstrap path. It marks the engine ready,
     * removes the bootstrap overlays, schedules a resize and repaint, and emits DK_INIT with
     * identity and versions.
     */
    private fun finishBootstrapSuccess(hasRoomApi: Boolean) {
        bootstrapped = true
        bootstrapError.set(null)
        hideBootstrapLoading()
        bootstrapErrorOverlay?.hide()
        // Posted so the resize uses the laid-out view size; it is skipped if the engine is
        // destroyed first.
        view?.post { if (!destroyed) { resizeToView(); view?.invalidate() } }
        emit(
            "DK_INIT",
            arrayOf(
                mapOf(
                    "id" to initParams.id,
                    "roomId" to initParams.roomId,
                    "userId" to initParams.userId,
                    "sdkVersion" to BrideRia.version,
                    "engineVersion" to BrideRia.engineVersion
                )
            )
        )
        operationLogger.action("sdk.init", "ok", "ok", detail = mapOf(
            "sdk_version" to BrideRia.version,
            "engine_version" to BrideRia.engineVersion,
            "has_room_api" to hasRoomApi
        ))
    }

    /**
     * The overlay is created here on demand if `attachView` found no `FrameLayout` parent at that
     * time. UI work runs on the main thread directly, or is posted there from other threads.
     */
    private fun showBootstrapLoading() {
        fun show() {
            if (bootstrapLoading == null) {
                // Create the overlay lazily on the view's parent.
                (view?.parent as? FrameLayout)?.let { host ->
                    bootstrapLoading = BootstrapLoadingOverlay(host)
                }
            }
            bootstrapLoading?.show()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) show() else mainHandler.post { show() }
    }

    private fun hideBootstrapLoading() {
        fun hide() {
            bootstrapLoading?.hide()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) hide() else mainHandler.post { hide() }
    }

    /**
     * Records the error first, so an `awaitReady` caller woken later sees the failure. The overlay
     * is shown on the main thread, while logging and DK_ERROR run on the calling thread.
     */
    private fun failBootstrap(error: Throwable) {
        bootstrapError.set(error)
        // Exceptions without a message fall back to their `toString()`.
        val message = error.message ?: error.toString()
        fun showOverlay() {
            hideBootstrapLoading()
            if (bootstrapErrorOverlay == null) {
                (view?.parent as? FrameLayout)?.let { host ->
                    bootstrapErrorOverlay = BootstrapErrorOverlay(host)
                }
            }
            bootstrapErrorOverlay?.show(message)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showOverlay()
        } else {
            mainHandler.post { showOverlay() }
        }
        operationLogger.action("sdk.init", "fail", "error", LogLevel.ERROR, mapOf("message" to message))
        emit("DK_ERROR", arrayOf(mapOf("code" to BRIDERIA_ERROR_INIT, "message" to message)))
    }

    /**
     * Verifies the license against the app id and this app's package name. Failure emits
     * DK_LICENSE_INVALID and then throws, so bootstrap fails. Success emits DK_LICENSE_OK with the
     * license id and appid from the claims.
     */
    private fun verifyLocalLicense(v: BrideRiaView) {
        val runtime = LicenseRuntimeBinding(
            androidPackage = v.context.packageName
        )
        when (val result = LicenseVerifier.verify(
            license = initParams.license,
            appid = initParams.appid,
            binding = runtime
        )) {
            is LicenseVerifyResult.Err -> {
                emit(
                    "DK_LICENSE_INVALID",
                    arrayOf(
                        mapOf(
                            "id" to initParams.id,
                            "code" to result.code,
                            "message" to result.message
                        )
                    )
                )
                // `error` throws `IllegalStateException`; the bootstrap `catch` reports it through
                // `failBootstrap`.
                error("license invalid: ${result.code} (${result.message})")
            }

            is LicenseVerifyResult.Ok -> {
                emit(
                    "DK_LICENSE_OK",
                    arrayOf(
                        mapOf(
                            "id" to initParams.id,
                            "licenseId" to result.claims.optString("licenseId"),
                            "appid" to result.claims.optString("appid")
                        )
                    )
                )
            }
        }
    }

    /**
     * Runs on the bootstrap thread. It creates the native session, builds the `SyncCoordinator`
     * from config, queues the initial handshake commands and wires the IM bridge. Every failure
     * throws back to the bootstrap `catch`.
     */
    private fun createEngineAndSync(
        v: BrideRiaView,
        effectiveLocal: Boolean,
        userRoomApi: RoomApiClient?,
        dataSync: Boolean,
        hasRoomIdentity: Boolean,
    ) {
        val roomId = initParams.roomId
        // The log sink is installed before the session is created, so logs emitted during creation
        // reach `operationLogger.ingestLine`.
        NativeEngine.setEngineLogSink { line -> operationLogger.ingestLine(line) }
        // A null result throws, so a session that cannot be created fails the bootstrap instead of
        // leaving `session` null.
        val eng = NativeEngine.EngineSession.create(
            roomId,
            onFrame = { onEngineFrame(it) },
            onSyncOut = { onSyncEnvelope(it) },
            onLiveStrokeOut = { onLiveStrokeEnvelope(it) }
        ) ?: error("Failed to create native engine (is libwhiteboard_ffi.so loaded?)")
        session = eng
        operationLogger.action("engine.create", "ok", "ok", detail = mapOf("document_id" to roomId))

        // The local edition has no broadcast transport.
        val syncFps = (initParams.config?.get("syncFps") as? Number)?.toInt() ?: 25
        val broadcastTransport = if (effectiveLocal) null else initParams.imTransport
        val authCfg = initParams.config?.get("authConfig") as? Map<*, *>
        val perStrokeCheckpoint = (authCfg?.get("checkpointUploadEnable") as? Boolean) ?: true
        val liveStrokeEnable = (initParams.config?.get("liveStrokeEnable") as? Boolean) ?: true
        // The live-stroke budget and single-shot limit stay null when not configured; the
        // coordinator receives null rather than a number.
        val liveStrokeBudgetQps =
            (initParams.config?.get("liveStrokeBudgetQps") as? Number)?.toInt()
        val liveStrokeSingleShotMaxMs =
            (initParams.config?.get("liveStrokeSingleShotMaxMs") as? Number)?.toLong()
        // Sync needs both the caller's data-sync flag and room identity; the local edition passes
        // false for both.
        val dataSyncEnabled = dataSync && hasRoomIdentity
        // From this assignment on, `::syncCoordinator.isInitialized` is true. The guarded public
        // methods and the image-cache reporters start forwarding only after it.
        syncCoordinator = SyncCoordinator(
            roomId = roomId, clientId = initParams.userId, emitEvent = emit,
            warn = { code, message -> emit("DK_WARNING", arrayOf(mapOf("code" to code, "message" to message))) },
            sendJson = EngineSendReference(this),
            roomApi = userRoomApi, imTransport = broadcastTransport,
            dataSyncEnable = dataSyncEnabled, syncFps = syncFps,
            checkpointUploadEnable = perStrokeCheckpoint,
            liveStrokeEnable = liveStrokeEnable,
            liveStrokeBudgetQps = liveStrokeBudgetQps,
            liveStrokeSingleShotMaxMs = liveStrokeSingleShotMaxMs,
            appContext = v.context,
            exportWorkspace = {
                val json = session?.exportWorkspaceJson(initParams.roomId, 0)
                json?.let { JSONObject(it) }
            },
            importWorkspace = { session?.importWorkspaceJson(it.toString()) },
            log = operationLogger,
            prefetchCoursewarePage = { url, format -> if (format == "svg") imageCache.prefetchSvgBytes(url) else imageCache.load(url) }
        )

        // The handshake is queued in this order on the send executor: surface, render
        // capabilities, collaboration identity, collaboration flag, viewport size, then the init
        // config commands.
        send(PlatformEvents.simple("surface_created"))
        send(PlatformEvents.simple("set_render_capabilities"))
        send(PlatformEvents.withType("set_collab_context") {
            put("user_id", initParams.userId)
            put("client_id", initParams.userId)
        })
        syncCoordinator.sendCollaborationEnabled()
        resizeToView()

        applyInitConfig()

        // Only the cloud edition has a transport. Inbound media messages go to
        // `applyMediaSyncInbound`, and outbound media sync goes over the same transport. `attach`
        // is called after all handlers are set.
        broadcastTransport?.let { transport ->
            val bridge = ImBridge(transport, syncCoordinator)
            bridge.setMediaInbound { applyMediaSyncInbound(it) }
            imBridge = bridge
            mediaSync.setTransport { evt -> sendSyncJson(transport, evt) }
            bridge.attach()
        }
        operationLogger.action("config.apply", "ok", "ok", detail = mapOf(
            "draw_enable" to drawEnabled,
            "data_sync" to dataSync,
            "has_room_api" to (userRoomApi != null)
        ))
    }

    /**
     * Translates optional init config into engine commands; absent keys send nothing. `scaleRange`
     * needs a list of at least two numbers, e.g. [50, 300] sends min 50 and max 300. A non-numeric
     * entry throws and fails the bootstrap.
     */
    private fun applyInitConfig() {
        val cfg = initParams.config ?: return

        (cfg["scaleRange"] as? List<*>)?.takeIf { it.size >= 2 }?.let { rows ->
            initScaleRange = (rows[0] as Number).toInt() to (rows[1] as Number).toInt()
            // `initScaleRange` is assigned before the command is built, because
            // `putInitScaleRange` reads the field.
            send(PlatformEvents.withType("set_scale_range") { putInitScaleRange(this) })
        }

        (cfg["ratio"] as? String)?.let { ratio ->
            send(PlatformEvents.withType("set_board_ratio") { putRatio(ratio, this) })
        }
        (cfg["boardScale"] as? Number)?.toInt()?.let { boardScale ->
            send(PlatformEvents.withType("set_board_scale") { putScale(boardScale, this) })
        }

        (cfg["styleConfig"] as? Map<*, *>)?.let { style ->
            (style["brushThin"] as? Number)?.toInt()?.let { width ->
                send(PlatformEvents.withType("set_brush_thin") { putThin(width, this) })
            }
            (style["brushColor"] as? String)?.let { color ->
                send(PlatformEvents.withType("set_brush_color") { putColor(color, this) })
                // The configured brush color is also sent as the shape color, so shapes start in
                // the same color as the brush.
                send(PlatformEvents.withType("set_graph_color") { putColorOverride(color, this) })
            }
        }

        (cfg["toolType"] as? Number)?.toInt()?.let { setToolType(it) }
    }

    /**
     * Repaints only what changed. It falls back to a full invalidate when the frame has no
     * viewport or dirty list, or when scene-delta changes come with an empty dirty list. Otherwise
     * the dirty rects map content to view space and join into one padded rect.
     */
    private fun invalidateDirty(frame: JSONObject) {
        val target = view ?: return
        val viewport = frame.optJSONObject("viewport")
        val dirtyArr = frame.optJSONArray("dirty_rects")

        val delta = frame.optJSONObject("scene_delta")
        // A delta with upserts or removals but no dirty rects gives no region to repaint, so the
        // whole view is invalidated.
        val hasSceneDeltaUpserts =
            (dirtyArr?.length() == 0) && ((delta?.optJSONArray("upserts")?.length() ?: 0) > 0)
        val hasSceneDeltaRemoved =
            (dirtyArr?.length() == 0) && ((delta?.optJSONArray("removed_ids")?.length() ?: 0) > 0)

        if (viewport == null || dirtyArr == null || hasSceneDeltaUpserts || hasSceneDeltaRemoved) {
            target.invalidate()
            return
        }

        // An empty dirty list with no scene delta means nothing visible changed, so there is no
        // repaint.
        if (dirtyArr.length() == 0) return

        // Frame scale is a percent, e.g. 150 gives 1.5; the floor keeps the factor positive.
        val scale = (viewport.optDouble("scale", 100.0) / 100.0).coerceAtLeast(0.0001)
        val offsetX = viewport.optDouble("offset_x", 0.0)
        val offsetY = viewport.optDouble("offset_y", 0.0)
        // A missing content transform is treated as identity: scale 1 and no offset.
        val content = ViewportCoords.contentTransform(frame)
        val contentScale = content?.scale?.toDouble() ?: 1.0
        val contentOffsetX = content?.offsetX?.toDouble() ?: 0.0
        val contentOffsetY = content?.offsetY?.toDouble() ?: 0.0

        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY

        // Union of all dirty rects mapped into view coordinates, padded by 2px on each side.
        for (i in 0 until dirtyArr.length()) {
            val r = dirtyArr.optJSONObject(i) ?: continue
            // Example: rect x 10, width 30 with content scale 2 and offset 5 gives carrier 25..85.
            // With viewport scale 1.5 and offset 100 that becomes 137.5..227.5, padded to
            // 135.5..229.5, so left 135 and right 230.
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

        // If no entry was a JSON object the bounds are still infinite, and nothing is invalidated.
        if (!minX.isFinite() || !minY.isFinite() || !maxX.isFinite() || !maxY.isFinite()) return

        // Bounds are clamped to the view and rounded outward, so partly visible strokes are fully
        // repainted.
        val left = floor(minX.coerceAtLeast(0.0)).toInt()
        val top = floor(minY.coerceAtLeast(0.0)).toInt()
        val right = ceil(maxX.coerceAtMost(target.width.toDouble())).toInt()
        val bottom = ceil(maxY.coerceAtMost(target.height.toDouble())).toInt()

        val rect = Rect(left, top, right, bottom)
        // A rect entirely off screen clamps to an empty rect and triggers no repaint.
        if (!rect.isEmpty) target.invalidate(rect)
    }

    /**
     * Queues a JSON command for the native session on the callback thread. `destroyed` is checked
     * again there because `destroy` can run between queueing and execution. Without a session the
     * command is dropped.
     */
    fun send(json: String) {
        if (destroyed) return
        executeEngineCallback {
            if (!destroyed) {
                session?.send(json)
            }
        }
    }

    private fun executeEngineCallback(task: Runnable) {
        ShutdownSafeExecutor.execute(engineCallbackExecutor, task)
    }

    /**
     * Outgoing sync envelopes from the native session are dropped until the coordinator exists.
     */
    private fun onSyncEnvelope(envelope: String) {
        if (!::syncCoordinator.isInitialized) return
        syncCoordinator.onLocalSyncOut(envelope)
    }

    private fun onLiveStrokeEnvelope(envelope: String) {
        if (!::syncCoordinator.isInitialized) return
        syncCoordinator.onLocalLiveStrokeOut(envelope)
    }

    /**
     * Like the other coordinator pass-throughs below, this does nothing before bootstrap has
     * created the coordinator.
     */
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

    fun getSyncTime(): Long {
        // Returns 0 before the coordinator exists.
        if (!::syncCoordinator.isInitialized) return 0L
        return syncCoordinator.getSyncTime()
    }

    fun setSyncFps(fps: Int) {
        if (!::syncCoordinator.isInitialized) return
        syncCoordinator.setSyncFps(fps)
    }

    /**
     * Reports true before the coordinator exists; writes made before then are lost.
     */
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

    /**
     * Requires a non-blank token and a room API client, which only the cloud edition has;
     * otherwise it throws. The coordinator is told about the new token after the client has it.
     */
    fun updateCredentials(token: String) {
        val normalized = token.trim()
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

    /**
     * Calls the room client on the caller's thread and remembers the returned id for a later
     * `stopRecording()` without an id.
     */
    fun startRecording(externalRef: String? = null): RecordingSession {
        val client = roomApiClient
            ?: throw IllegalStateException("Room API unavailable; cannot start recording")
        val response = client.startRecording(externalRef)
        activeRecordingId = response.recordingId
        return response
    }

    fun stopRecording(recordingId: String? = null): RecordingSession {
        val client = roomApiClient
            ?: throw IllegalStateException("Room API unavailable; cannot stop recording")
        // Target id: an explicit " rec1 " is trimmed to "rec1"; null falls back to the active id,
        // and an empty result throws.
        val targetId = (recordingId ?: activeRecordingId).orEmpty().trim()
        if (targetId.isEmpty()) {
            throw IllegalStateException("no active recording to stop")
        }
        val response = client.stopRecording(targetId)
        // Stopping a different recording leaves the active id unchanged.
        if (activeRecordingId == targetId) {
            activeRecordingId = null
        }
        return response
    }

    /**
     * Converts a JSON object into nested Kotlin maps, keeping key order. Inside arrays only
     * objects are converted; nested arrays and `JSONObject.NULL` entries stay as they are.
     */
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

    /**
     * With no block the command carries only its type; otherwise the block fills in the payload
     * fields.
     */
    private fun sendEvent(type: String, block: ((JSONObject) -> Unit)? = null) {
        send(if (block == null) PlatformEvents.simple(type) else PlatformEvents.withType(type, block))
    }

    /**
     * Emits scale and scroll changes against the previous frame. Scroll coordinates are truncated
     * to Int, so a move from (0,0) to (0,12.7) reports y 12.
     */
    private fun syncViewportEvents(frame: JSONObject) {
        val scale = SessionRead.getBoardScale(frame)
        val scroll = SessionRead.getBoardScroll(frame)

        val lastScale = lastViewportScale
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

    /**
     * Missing keys read as false, and each flag is emitted only when it differs from the last
     * value sent, including on the first frame.
     */
    private fun syncHistoryEvents(frame: JSONObject) {
        val canUndo = frame.optBoolean("can_undo", false)
        val canRedo = frame.optBoolean("can_redo", false)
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
        // Compares order as well as content: [a,b] to [b,a] counts as a change. A null baseline
        // always emits, even for an empty selection.
        val changed = prev == null || prev.size != selectedIds.size || prev.zip(selectedIds).any { (a, b) -> a != b }
        if (!changed) return
        lastSelectedIds = selectedIds.toList()
        emit("DK_SELECTED_ELEMENTS", arrayOf(mapOf("ids" to selectedIds)))
    }

    /**
      * Emits add, switch and delete board events by comparing board lists across frames.
      */
    private fun syncBoardEvents(frame: JSONObject) {
        val ids = SessionRead.getBoardList(frame)
        val currentId = SessionRead.getCurrentBoard(frame)
        val prevIds = lastBoardIds
        val prevCurrent = lastCurrentBoardId

        // Only the first new id is reported, even when a frame adds several boards. Example: [a,b]
        // to [a,b,c] with current c emits DK_ADDBOARD for c, then DK_GOTOBOARD for c.
        if (prevIds != null && ids.size > prevIds.size) {
            val added = ids.firstOrNull { it !in prevIds }
            if (added != null) emit("DK_ADDBOARD", arrayOf(mapOf("id" to initParams.id, "boardId" to added, "boardList" to ids)))
        }
        // A switch is reported only when the new current id is non-empty and differs from the
        // previous one; the first frame is a silent baseline.
        if (prevCurrent != null && currentId.isNotEmpty() && currentId != prevCurrent) {
            emit("DK_GOTOBOARD", arrayOf(mapOf("id" to initParams.id, "boardId" to currentId, "boardList" to ids)))
        }
        // A shorter list reports the first previous id that is missing; the event's board list is
        // the new one.
        if (prevIds != null && ids.size < prevIds.size) {
            val removed = prevIds.firstOrNull { it !in ids }
            if (removed != null) emit("DK_DELETEBOARD", arrayOf(mapOf("id" to initParams.id, "boardId" to removed, "boardList" to ids)))
        }

        lastBoardIds = ids.toList()
        lastCurrentBoardId = currentId
    }

    /**
     * Routes touches in this order: pinch-zoom for multi-finger input, pan tool, text tool, then
     * world-space pointer events for the drawing tools. Returning false lets the parent handle the
     * event.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if (destroyed) return false
        // Without draw permission no gesture is consumed, including pinch-zoom and pan.
        if (!drawEnabled) return false

        val v = view ?: return false

        // 当 enableScaleTool 为 true 时，我们需要优先处理双指事件进行缩放，
        // 即使当前激活的是 Pen/Eraser 工具。这使得在任何工具下都能缩放视图。
        if (enableScaleTool && (event.pointerCount >= 2 || scaleDetector.isInProgress)) {
            // After the second finger lifts, the detector may still be in progress and gets the
            // event, but a single-pointer event is not returned here and falls through to the tool
            // branches.
            scaleDetector.onTouchEvent(event)

            // 如果是双指事件，我们拦截并返回 true，防止绘图笔迹跟随缩放手势产生。
            // 这实现了绘图与导航的解耦。
            if (event.pointerCount >= 2) {
                v.parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
        }

        // The pan and text tools are checked before the drawing-tool whitelist, so they work even
        // though `canForwardPointer` excludes them.
        if (isPanToolActive()) {
            return handlePanTouch(event, v)
        }

        if (isTextToolActive()) {
            return handleTextToolTouch(event)
        }

        if (!canForwardPointer()) return false

        // Only the first pointer is tracked; its id tags every event in the gesture.
        val pointerId = event.getPointerId(0)

        // Use ViewportCoords to correctly convert screen touch to world coordinates,
        // accounting for zoom/pan offsets and scaling factors.
        val (sx, sy) = ViewportCoords.touchToScreen(v, event.x, event.y)
        val (wx, wy) = screenToWorld(sx, sy)
        // Pressure is clamped to 0..1 and an exact 0 becomes 0.5: 1.3 gives 1.0, and 0 gives 0.5.
        val pressure = event.pressure.coerceIn(0f, 1f).let { if (it == 0f) 0.5f else it }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                v.parent?.requestDisallowInterceptTouchEvent(true)
                // ACTION_DOWN starts a fresh timestamp mapping for the stroke, and the parent is
                // asked not to steal the gesture.
                send(PlatformEvents.pointerDown(pointerId, wx, wy, pressure, beginPointerGestureTimestamp(event.eventTime)))
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Android batches intermediate points into each move event. They are sent oldest
                // first, with their own positions, pressures and timestamps, followed by the
                // current point, so the engine receives every sample in one message.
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
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Cancel ends the stroke like a lift, at the last position, and resets the
                // timestamp mapping.
                send(PlatformEvents.pointerUp(pointerId, wx, wy, endPointerGestureTimestamp(event.eventTime)))
                return true
            }
        }

        // Other actions, such as extra pointers going down or up, are not consumed.
        return false
    }

    /**
     * Only ACTION_DOWN can open a box; later events of the gesture are consumed only while a box
     * is open. A tap while a box is open is swallowed rather than opening a second one. The
     * session's hit test chooses between editing existing text and creating new text.
     */
    private fun handleTextToolTouch(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_DOWN) {
            return textOverlay != null
        }
        if (textOverlay != null) {
            return true
        }

        val v = view ?: return false
        val (sx, sy) = ViewportCoords.touchToScreen(v, event.x, event.y)
        val (wx, wy) = screenToWorld(sx, sy)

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
            // A tap on empty canvas opens a new box at the tapped world point with the pending
            // default text.
            openTextInput(wx, wy, pendingTextValue)
        }
        v.parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    /**
     * Opens the text input overlay at a world point. Any previous overlay is closed first. The
     * point is mapped to view pixels with the current frame's transform, and each style override
     * falls back to the frame's text settings. Commit goes to `commitTextInput`; cancel only emits
     * a status.
     */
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

        // Without a frame the transform comes from null; the placement then depends on what
        // `ViewportCoords` does in that case.
        val tf = ViewportCoords.transform(lastFrame)
        val (sx, sy) = ViewportCoords.worldToScreen(worldX, worldY, tf)
        val (vx, vy) = ViewportCoords.screenToViewPixels(v, sx, sy)

        emit("DK_TEXT_ELEMENT_STATUS_CHANGED", arrayOf(mapOf("status" to "editing", "x" to worldX, "y" to worldY)))

        textOverlay = TextInputOverlay(
            canvasView = v,
            screenX = vx,
            screenY = vy,
            initialValue = initialValue,
            textColor = colorOverride ?: SessionRead.getTextColor(lastFrame),
            textSize = SessionRead.getTextSize(lastFrame),
            textStyle = SessionRead.getTextStyle(lastFrame),
            fontFamily = fontFamilyOverride ?: SessionRead.getTextFontFamily(lastFrame),
            lineHeight = SessionRead.getTextLineHeight(lastFrame),
            scalePercent = tf.scale,
            editing = editingId != null,
            fontSizePx = fontSizePx,
            boldOverride = boldOverride,
            italicOverride = italicOverride,
            onCommit = { value -> onTextInputValue(worldX, worldY, value) },
            onCancel = {
                emit("DK_TEXT_ELEMENT_STATUS_CHANGED", arrayOf(mapOf("status" to "cancelled")))
            },
        )
    }

    /**
     * Clears the overlay reference and reports the result. Whitespace-only input counts as
     * cancelled and sends nothing. Otherwise `update_text` goes to the edited id or `add_text` to
     * the tapped point, and the pending default is cleared.
     */
    private fun commitTextInput(worldX: Float, worldY: Float, value: String) {
        textOverlay = null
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
                putTextEntry(editingId, trimmed, this)
            })
        } else {
            send(PlatformEvents.withType("add_text") {
                putTextPosition(trimmed, worldX, worldY, this)
            })
        }
        editingTextId = null
        pendingTextValue = ""
    }

    /**
     * Destroys the overlay. `keepEditingId` lets `openTextInput` replace the box without losing
     * the id of the element about to be edited.
     */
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

    /**
     * The requested kind wins until a frame confirms it, so touch routing follows a tool switch
     * immediately instead of waiting for the engine.
     */
    private fun effectiveToolKind(): String? {
        return requestedToolKind ?: SessionRead.getActiveToolKind(lastFrame)
    }

    /**
     * Pan drags send screen-space pointer events, not world points. A move with no recorded drag
     * start returns false; up or cancel ends the drag whether or not one started.
     */
    private fun handlePanTouch(event: MotionEvent, v: BrideRiaView): Boolean {
        val pointerId = event.getPointerId(0)
        val (sx, sy) = ViewportCoords.touchToScreen(v, event.x, event.y)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                panDragOrigin = Pair(sx, sy)
                cursorController?.setPanDragging(true)
                send(PlatformEvents.screenPointerDown(pointerId, sx, sy, beginPointerGestureTimestamp(event.eventTime)))
                return true
            }
            MotionEvent.ACTION_MOVE -> {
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
        // The two clocks are sampled back to back; this pair is the reference for every timestamp
        // in the gesture.
        pointerTimestamps.begin(System.currentTimeMillis(), SystemClock.uptimeMillis())
        return pointerTimestamps.toEpoch(monotonicTimestampMillis)
    }

    private fun pointerGestureTimestamp(monotonicTimestampMillis: Long): Long {
        // A move that arrives without a down under this mapper, e.g. after a tool switch
        // mid-gesture, gets a mapping on the spot.
        if (!pointerTimestamps.isActive) {
            pointerTimestamps.begin(System.currentTimeMillis(), SystemClock.uptimeMillis())
        }
        return pointerTimestamps.toEpoch(monotonicTimestampMillis)
    }

    private fun endPointerGestureTimestamp(monotonicTimestampMillis: Long): Long {
        val timestamp = pointerGestureTimestamp(monotonicTimestampMillis)
        // Reset after the final timestamp is computed, so the next gesture starts with a fresh
        // clock pair.
        pointerTimestamps.reset()
        return timestamp
    }

    private fun canForwardPointer(): Boolean {
        if (destroyed || !drawEnabled) return false
        val toolKind = effectiveToolKind()
        // Only these six drawing kinds are forwarded. Pan and text are handled earlier, and an
        // unknown or null kind (e.g. before the first frame) drops the touch.
        return toolKind == "pen" || toolKind == "highlighter" || toolKind == "eraser" || toolKind == "shape" || toolKind == "select" || toolKind == "laser"
    }

    private fun screenToWorld(screenX: Float, screenY: Float): Pair<Float, Float> {
        // Uses the last frame's viewport, so points follow the zoom and scroll the engine last
        // reported.
        val tf = ViewportCoords.transform(lastFrame)
        return ViewportCoords.screenToWorld(screenX, screenY, tf)
    }

    /**
     * Idempotent teardown. `destroyed` is set first so queued sends and posted runnables stop.
     * Overlays, hosts, the reporter and the bridge are released, then the coordinator, then the
     * native session via the callback. Executors are stopped, and DK_DESTROY is emitted last.
     */
    fun destroy() {
        if (destroyed) return
        operationLogger.action("sdk.destroy", "ok", "ok")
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
        operationLogger.setActionSink(null)
        actionReporter?.destroy()
        actionReporter = null
        imBridge?.destroy()
        imBridge = null
        view?.bindCursorController(null)
        cursorController = null
        view = null

        if (::syncCoordinator.isInitialized) {
            // The native session and renderer are released through the callback passed to
            // `syncCoordinator.destroy`; with no coordinator they are released at once.
            syncCoordinator.destroy { releaseNativeSession() }
        } else {
            releaseNativeSession()
        }

        // `shutdown` lets a running bootstrap task finish, while `shutdownNow` discards commands
        // still queued for the session.
        cloudBootstrapExecutor.shutdown()
        engineCallbackExecutor.shutdownNow()

        emit("DK_DESTROY", arrayOf(mapOf("id" to initParams.id)))
    }
    /**
     * Clears `session` and `renderer` before the renderer is destroyed, so late frame runnables
     * fail their renderer identity check.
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
            // The reset asks the engine to keep loaded courseware.
            putKeepCourseware(this)
        })
    }

    /**
     * The board id is generated here from the current time in millis ("board-" followed by the
     * number) and returned at once. The board exists only once the engine applies the command.
     * `needSwitch` defaults to true, and `index` is passed through unchanged.
     */
    fun addBoard(options: Any?): String {
        val opts = options as? Map<*, *>
        val boardId = "board-${System.currentTimeMillis()}"
        send(PlatformEvents.withType("add_board") {
            putAddBoard(boardId, opts, this)
        })
        return boardId
    }

    fun deleteBoard(boardId: String) {
        send(PlatformEvents.withType("delete_board") {
            putDeleteBoard(boardId, this)
        })
    }

    fun gotoBoard(boardId: String) {
        send(PlatformEvents.withType("goto_board") {
            putGotoBoard(boardId, this)
        })
    }

    fun nextBoard() {
        send(PlatformEvents.withType("next_board") {
            putNextBoard(this)
        })
    }

    fun prevBoard() {
        send(PlatformEvents.withType("prev_board") {
            putPrevBoard(this)
        })
    }

    /**
     * Like the other getters below, this reads `lastFrame`, so the value right after a setter can
     * be stale.
     */
    fun getBoardList(): List<String> = SessionRead.getBoardList(lastFrame)

    fun getCurrentBoard(): String = SessionRead.getCurrentBoard(lastFrame)

    fun getBoardRatio(): String = SessionRead.getBoardRatio(lastFrame)

    fun setBoardRatio(ratio: String) {
        send(PlatformEvents.withType("set_board_ratio") {
            putBoardRatio(ratio, this)
        })
    }

    fun getBoardScale(): Int = SessionRead.getBoardScale(lastFrame)

    fun setBoardScale(scale: Int) {
        // Clamped to the scale range in the last frame: with range 50..400, a request for 1000
        // sends 400 and 10 sends 50.
        val range = SessionRead.getScaleRange(lastFrame)
        val clamped = scale.coerceIn(
            range.first,
            range.second,
        )
        send(PlatformEvents.withType("set_board_scale") {
            putBoardScale(clamped, this)
        })
    }

    /**
      * Read the canvas scroll offset from the last frame.
      */
    fun getBoardScroll(): Map<String, Int> {
        val (x, y) = SessionRead.getBoardScroll(lastFrame)
        // Scroll offsets are truncated toward zero when converted to Int.
        return mapOf("x" to x.toInt(), "y" to y.toInt())
    }

    fun setBoardScroll(x: Int, y: Int) {
        // Offsets go to the engine as given, with no clamping here.
        send(PlatformEvents.withType("viewport_scroll") {
            putBoardScroll(x, y, this)
        })
    }

    /**
      * Read the logical (view-points) client size dimensions from the active view.
      */
    fun getBoardClientSize(): Map<String, Int> {
        // Size in view points, not pixels.
        val (w, h) = ViewportCoords.logicalSize(view)
        return mapOf("width" to w, "height" to h)
    }

    fun getBoardRemark(boardId: String): String = SessionRead.getBoardRemark(lastFrame, boardId)

    fun setBoardRemark(boardId: String, remark: String) {
        send(PlatformEvents.withType("set_board_remark") {
            putBoardRemark(boardId, remark, this)
        })
    }

    /**
     * Returns the new file id, or "" after emitting an illegal-operation warning when the manifest
     * does not parse.
     */
    fun addTranscodeFile(manifest: Any, baseUrl: String? = null): String {
        return when (val parsed = CoursewareMap.parseManifest(manifest, baseUrl)) {
            is ManifestParseResult.Err -> {
                emit("DK_WARNING", arrayOf(mapOf(
                    "code" to BRIDERIA_WARNING_ILLEGAL_OPERATION,
                    "message" to CoursewareMap.errorMessage(parsed.error),
                )))
                ""
            }
            is ManifestParseResult.Ok -> loadStaticCourseware(parsed.payload)
        }
    }

    fun addImagesFile(urls: List<String>, title: String?): String {
        // An empty result means no payload could be built from the inputs; no event is emitted.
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
        // Queued like every other command; placement and size are passed through unchanged.
        send(PlatformEvents.addAudioElement(id, url, x, y, width, height, global))
    }

    // --- Media façade: forwarded to the app-local media host, if any ---
    fun playMedia(key: String): Unit? = mediaHost?.play(key)
    fun pauseMedia(key: String): Unit? = mediaHost?.pause(key)
    fun seekMedia(key: String, time: Int): Unit? = mediaHost?.seek(key, time)
    fun muteMedia(key: String, mute: Boolean): Unit? = mediaHost?.mute(key, mute)
    fun setMediaVolume(key: String, volume: Int): Unit? = mediaHost?.setVolume(key, volume)
    /**
     * Without a media host the default volume is returned, and the `Unit?` setters above return
     * null and do nothing.
     */
    fun getMediaVolume(key: String): Int = mediaHost?.getVolume(key) ?: MediaDefaults.DEFAULT_AUDIO_VOLUME

    fun setShowVideoControl(show: Boolean): Unit? = mediaHost?.setShowVideoControl(show)
    fun setEnableAudioControl(enable: Boolean): Unit? = mediaHost?.setEnableAudioControl(enable)
    fun setShowPPTAudioControls(show: Boolean): Unit? = mediaHost?.setShowPPTAudioControls(show)
    fun setVideoFileDrawEnable(enable: Boolean): Unit? = mediaHost?.setVideoFileDrawEnable(enable)
    fun soundMuteForPPT(mute: Boolean): Unit? = mediaHost?.soundMuteForPPT(mute)

    /**
     * These media-sync switches act on `mediaSync` directly, so they work with or without a media
     * host.
     */
    fun setSyncAudioStatusEnable(enable: Boolean) = mediaSync.setSyncAudioStatusEnable(enable)
    fun setSyncVideoStatusEnable(enable: Boolean) = mediaSync.setSyncVideoStatusEnable(enable)
    fun startSyncVideoStatus() = mediaSync.startSyncVideoStatus()
    fun stopSyncVideoStatus() = mediaSync.stopSyncVideoStatus()

    /**
      * Apply an inbound media sync payload to the media host. Returns true if the
      * payload was a sync frame and was handled, false otherwise.
      */
    private fun applyMediaSyncInbound(payload: Any?): Boolean {
        val inbound = mediaSync.parseInbound(payload ?: return false) ?: return false
        val key = inbound.optString("key")
        val action = inbound.optString("action")
        // The position is truncated to whole units: 12.9 gives 12, and a missing position gives
        // NaN, which becomes 0.
        val pos = inbound.optDouble("position").toInt()
        // Play and pause seek first, so the local player matches the sender's position before
        // toggling.
        when (action) {
            "play" -> {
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
        return true
    }

    /**
     * Loads image or video courseware. It marks the file current, shows loading for the first page
     * and sends the command synchronously so the engine's return code can be checked. A rejection
     * emits a warning and an error status and returns ""; success starts the first page load and
     * emits DK_ADDTRANSCODEFILE.
     */
    private fun loadStaticCourseware(payload: CoursewarePayload): String {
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
        // Unlike `send`, this calls the session directly on the caller's thread to get its return
        // code; a missing session counts as -1.
        val rc = session?.send(msg) ?: -1
        if (rc != 0) {
            hideCoursewareLoading()
            // An engine reject is otherwise silent; report it so consumers can react.
            emit(
                "DK_WARNING",
                arrayOf(mapOf(
                    "code" to BRIDERIA_WARNING_ILLEGAL_OPERATION,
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
        // Start loading the first page so the canvas isn't empty. A page with no url (a video
        // file's) has no image to load.
        if (firstPage != null && firstPage.url.isNotEmpty()) {
            // Starts the first page download now instead of waiting for a frame to request it.
            kickCoursewarePageLoad(firstPage)
        }
        emit("DK_ADDTRANSCODEFILE", arrayOf(mapOf("fileId" to payload.fileId)))
        return payload.fileId
    }

    /**
     * Clears any earlier failure for the page URL so it can be retried. Raster pages load
     * directly. SVG pages prefetch bytes and then load progressively at a full size and a preview
     * size, both derived from the page size, viewport, density and board scale.
     */
    private fun kickCoursewarePageLoad(page: CoursewarePage) {
        imageCache.forgetAssetFailure(page.url)
        // SVG is detected by format or by ".svg" anywhere in the URL, ignoring case, so
        // "a.SVG?v=1" counts.
        val isSvg = page.format == "svg" || page.url.contains(".svg", ignoreCase = true)
        if (!isSvg) {
            imageCache.load(page.url)
            return
        }
        imageCache.prefetchSvgBytes(page.url)
        val frame = lastFrame
        val vp = frame?.optJSONObject("viewport")
        val handle = view
        val logicalScale = if (handle != null) ViewportCoords.density(handle) else 1f
        // Viewport size comes from the frame if positive; otherwise from view pixels divided by
        // density, e.g. 1080 px at density 3 gives 360. With no view it is 0.
        val vpW = vp?.optDouble("width", 0.0)?.toFloat()?.takeIf { it > 0f }
            ?: handle?.let { it.width / logicalScale } ?: 0f
        val vpH = vp?.optDouble("height", 0.0)?.toFloat()?.takeIf { it > 0f }
            ?: handle?.let { it.height / logicalScale } ?: 0f
        // Board scale percent as a factor: 150 gives 1.5. The floor of 1 keeps it at least 0.01.
        val scale = (SessionRead.getBoardScale(lastFrame).coerceAtLeast(1) / 100f)
        val full = ImageCache.coursewareRasterSize(
            page.width.toFloat(), page.height.toFloat(), vpW, vpH, logicalScale, scale,
            ImageCache.COURSEWARE_RASTER_MAX_EDGE,
        )
        val preview = ImageCache.coursewareRasterSize(
            page.width.toFloat(), page.height.toFloat(), vpW, vpH, logicalScale, scale,
            ImageCache.COURSEWARE_RASTER_PREVIEW_MAX_EDGE,
        )
        imageCache.loadCoursewareProgressive(
            page.url,
            full.width,
            full.height,
            preview.width,
            preview.height,
            priority = 0,
            capped = full.capped,
        )
    }

    private fun pageIndexForUrl(url: String, fileId: String): Int {
        // Returns -1 when there is no file id or the URL is not among the file's thumbnail URLs.
        if (fileId.isEmpty()) return -1
        val urls = CoursewareRead.getThumbnailImages(lastFrame, fileId)
        return urls.indexOf(url)
    }

    private fun hideCoursewareLoading() {
        // Runs on the main thread directly, or is posted there when called from a decoding or
        // bootstrap thread.
        val hide = Runnable { coursewareLoading?.hide() }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hide.run()
        } else {
            mainHandler.post(hide)
        }
    }

    /** Returns optString(key) unless the key is absent, JSON null, empty, or the string "null". */
    private fun JSONObject.optionalString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val v = optString(key, "")
        return if (v.isEmpty() || v == "null") null else v
    }
    fun addH5File(url: String, title: String?): String {
        // An URL the parser rejects returns "" with no event.
        val file = CoursewareMap.parseH5FileUrl(url, title) ?: return ""
        val existing = CoursewareRead.getCoursewareLayer(lastFrame)
        // Loading the same URL again while the courseware layer is already in WebView mode only
        // warns and returns the loaded file's id.
        if (existing != null &&
            CoursewareRead.isWebViewRenderMode(existing.optString("render_mode", null)) &&
            existing.optString("webview_url", "") == file.url
        ) {
            emit(
                "DK_WARNING",
                arrayOf(
                    mapOf(
                        "code" to BRIDERIA_WARNING_H5FILE_ALREADY_EXISTS,
                        "message" to "H5 courseware already loaded for this URL"
                    )
                )
            )
            return existing.optString("resource_id", "")
        }

        currentCoursewareFileId = file.fileId
        // Unlike static courseware this goes through the queued `send`, so no engine return code
        // is checked before the loading and DK_ADDFILE events.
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
        // Only the current file reports its real page index; every other file reports 0. A missing
        // source type defaults to "image".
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

    fun getFileInfo(fileId: String): Map<String, Any>? =
        getFileInfoList().firstOrNull { it["fileId"] == fileId }

    fun switchFile(fileId: String) {
        // Switching a file means going to its first board; a file with no boards only produces a
        // warning.
        val boardId = CoursewareRead.getFileBoardList(lastFrame, fileId).firstOrNull()
        if (boardId == null) {
            emit(
                "DK_WARNING",
                arrayOf(
                    mapOf(
                        "code" to BRIDERIA_WARNING_ILLEGAL_OPERATION,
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
        // A blank id falls back to the current file, e.g. " " clears the current file's drawings;
        // if there is no current file nothing is sent.
        val id = fileId?.trim().takeUnless { it.isNullOrEmpty() }
            ?: CoursewareRead.getCurrentFileId(lastFrame).takeUnless { it.isNullOrEmpty() }
            ?: return
        send(PlatformEvents.clearFileDraws(id))
    }

    fun getCoursewarePageCount(): Int = CoursewareRead.getPageCount(lastFrame)

    fun getCoursewarePageIndex(): Int = CoursewareRead.getPageIndex(lastFrame)

    /** Remove a courseware file. */
    fun deleteFile(fileId: String) {
        val id = fileId.trim()
        if (id.isEmpty()) return

        // The file must exist in the last frame; otherwise a warning is emitted and nothing is
        // sent.
        if (CoursewareRead.getCoursewareFile(lastFrame, id) == null) {
            emit(
                "DK_WARNING",
                arrayOf(
                    mapOf(
                        "code" to BRIDERIA_WARNING_ILLEGAL_OPERATION,
                        "message" to "No courseware file with id: $id"
                    )
                )
            )
            return
        }

        // Cleared before removal so later asset and host callbacks no longer treat this file as
        // current.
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
        // Negative steps are sent as page 0.
        send(PlatformEvents.withType("goto_page") { putPageIndex(step, this) })
    }

    fun canNextStep(): Boolean {
        val index = getCoursewarePageIndex()
        val count = getCoursewarePageCount()
        // Example: index 2 of 3 pages gives false, and 0 pages gives false.
        return count > 0 && index + 1 < count
    }

    /** True when a previous page exists. */
    fun canPrevStep(): Boolean = getCoursewarePageIndex() > 0

    fun nextStep() {
        if (!canNextStep()) return
        // The target comes from the last frame, so two calls before a new frame arrives both
        // request the same page.
        gotoStep(getCoursewarePageIndex() + 1)
    }

    fun prevStep() {
        if (!canPrevStep()) return
        gotoStep(getCoursewarePageIndex() - 1)
    }

    /**
     * Maps a numeric tool type to an engine tool kind. The text box and any pan drag are dropped,
     * the kind is recorded for immediate touch routing, the cursor is updated, and `set_tool` is
     * sent, plus a sub-tool for shapes.
     */
    fun setToolType(toolType: Int) {
        val kind = ToolMap.toolTypeToKind(toolType)
        // An unmapped tool type is only logged, as a warning. The overlay, cursor and session state
        // are left untouched.
        if (kind == null) {
            operationLogger.action(
                "tool.set", "fail", "unsupported", LogLevel.WARN,
                mapOf("tool_type" to toolType)
            )
            return
        }
        closeTextOverlay()
        panDragOrigin = null
        requestedToolKind = kind
        cursorController?.setPanDragging(false)
        cursorController?.setToolType(toolType)
        send(PlatformEvents.withType("set_tool") { putTool(kind, this) })
        // Shape tools also carry an explicit sub-tool.
        val s = ToolMap.toolTypeToShapeSubTool(toolType)
        if (s != null) {
            // If arrow was previously enabled, retain it when switching shapes.
            val arrowEnd = SessionRead.getGraphStyle(lastFrame)["arrowEnd"] == true
            // Switching to the line shape while the current style has `arrowEnd` set selects
            // "arrow", so the arrowhead is kept.
            val sub = if (s == "line" && arrowEnd) "arrow" else s
            send(PlatformEvents.withType("set_shape_sub_tool") { putSubTool(sub, this) })
        }
        // Repaints on the next animation frame so the change shows without waiting for an engine
        // frame.
        view?.postInvalidateOnAnimation()
        operationLogger.action(
            "tool.set", "ok", result = "ok",
            detail = mapOf("tool_type" to toolType, "tool" to kind)
        )
    }

    fun getToolType(): Int = SessionRead.getToolType(lastFrame)

    /**
     * The thickness setters below clamp in their `put` helpers (0..`INDUSTRY_UNIT_MAX`); colors
     * are sent as given.
     */
    fun setBrushColor(color: String) = send(
        PlatformEvents.withType("set_brush_color") { putBrushColor(color, this) }
    )

    fun getBrushColor(): String = SessionRead.getBrushColor(lastFrame)

    fun setBrushThin(thin: Int) = send(
        PlatformEvents.withType("set_brush_thin") { putBrushThin(thin, this) }
    )

    fun getBrushThin(): Int = SessionRead.getBrushThin(lastFrame)

    fun setBrushThinMode(mode: Int) = send(
        PlatformEvents.withType("set_brush_thin_mode") { putBrushThinMode(mode, this) }
    )

    fun getBrushThinMode(): Int = SessionRead.getBrushThinMode(lastFrame)

    fun setHighlighterColor(color: String) = send(
        PlatformEvents.withType("set_highlighter_color") { putHighlighterColor(color, this) }
    )

    fun getHighlighterColor(): String = SessionRead.getHighlighterColor(lastFrame)

    fun setLineStyle(style: Int) = send(
        PlatformEvents.withType("set_line_style") { putLineStyle(style, this) }
    )

    fun getLineStyle(): Int = SessionRead.getLineStyle(lastFrame)

    /**
     * Applies a partial shape style map: each known key sends its own command, in a fixed order,
     * and values of the wrong type are skipped. Non-map input does nothing.
     */
    fun setGraphStyle(style: Any) {
        val s = (style as? Map<*, *>) ?: return
        (s["color"] as? String)?.let { c ->
            send(PlatformEvents.withType("set_graph_color") { putGraphColor(c, this) })
        }
        (s["thin"] as? Number)?.let { t ->
            val v = t.toInt()
            send(PlatformEvents.withType("set_graph_thin") { putGraphThin(v, this) })
        }
        // Presence decides whether the command is sent; only an exact Boolean true enables fill,
        // so a present string "true" disables it.
        if (s.containsKey("fillEnabled")) {
            send(PlatformEvents.withType("set_graph_fill_enabled") {
                putGraphFillFlag(s, this)
            })
        }
        (s["lineStyle"] as? Number)?.let { v ->
            send(PlatformEvents.withType("set_graph_line_style") { putGraphLineStyle(v.toInt(), this) })
        }
        (s["fillStyle"] as? Number)?.let { v ->
            send(PlatformEvents.withType("set_graph_fill_style") { putGraphFillStyle(v.toInt(), this) })
        }
        (s["roughness"] as? Number)?.let { v ->
            send(PlatformEvents.withType("set_graph_roughness") { putGraphRoughness(v.toInt(), this) })
        }
        if (s.containsKey("roundness")) {
            // Accept either a Boolean or a numeric flag.
            val r = when (val rv = s["roundness"]) {
                is Boolean -> rv
                is Number -> rv.toInt() != 0
                else -> false
            }
            send(PlatformEvents.withType("set_graph_roundness") { putGraphRoundness(r, this) })
        }
        if (s.containsKey("fillColor")) {
            // null → clear fill (transparent).
            val fc = s["fillColor"] as? String
            send(PlatformEvents.withType("set_graph_fill_color") {
                putGraphFillColor(fc, this)
            })
        }
        (s["arrowEnd"] as? Boolean)?.let { arrowEnd ->
            send(PlatformEvents.withType("set_graph_arrow_end") {
                put("arrow_end", arrowEnd)
            })
        }
    }

    fun getGraphStyle(): Map<String, Any?> = SessionRead.getGraphStyle(lastFrame)

    fun setGraphLineStyle(style: Int) = send(
        PlatformEvents.withType("set_graph_line_style") { putGraphLineStyle(style, this) }
    )

    fun setOvalDrawMode(mode: Int) = send(
        PlatformEvents.withType("set_oval_draw_mode") { putOvalDrawMode(mode, this) }
    )

    fun getOvalDrawMode(): Int = SessionRead.getOvalDrawMode(lastFrame)

    fun setEraserSize(size: Int) = send(
        PlatformEvents.withType("set_eraser_size") { putEraserSize(size, this) }
    )

    fun getEraserSize(): Int = SessionRead.getEraserSize(lastFrame)

    fun setEraserMode(mode: Int) = send(
        PlatformEvents.withType("set_eraser_mode") { putEraserMode(mode, this) }
    )

    fun setPiecewiseErasureEnable(enable: Boolean) {
        send(PlatformEvents.withType("set_piecewise_erasure") { putPiecewiseErasureEnabled(enable, this) })
        // The eraser mode follows the flag: piece (1) when piecewise erasure is on and whole (0)
        // when it is off. It is sent after the piecewise event.
        send(PlatformEvents.withType("set_eraser_mode") { putPiecewiseErasureMode(enable, this) })
    }

    fun isPiecewiseErasureEnable(): Boolean = SessionRead.isPiecewiseErasure(lastFrame)

    fun setLaserSize(size: Int) = send(
        PlatformEvents.withType("set_laser_size") { putLaserSize(size, this) }
    )

    fun getLaserSize(): Int = SessionRead.getLaserSize(lastFrame)

    /**
     * Always enables; use `setPenAutoFitEnable` to turn it off.
     */
    fun enablePenAutoFit() = send(
        PlatformEvents.withType("set_magic_pen_enabled") { putPenAutoFitEnabled(this) }
    )
    fun setPenAutoFitEnable(enable: Boolean) {
        send(PlatformEvents.withType("set_magic_pen_enabled") { putPenAutoFitEnable(enable, this) })
    }

    fun isPenAutoFitEnable(): Boolean {
        return SessionRead.getMagicPenEnabled(lastFrame)
    }

    fun setPenAutoFittingMode(mode: Int) {
        send(PlatformEvents.withType("set_pen_auto_fitting_mode") { putPenAutoFittingMode(mode, this) })
    }

    fun getPenAutoFittingMode(): Int {
        return SessionRead.getPenAutoFittingMode(lastFrame)
    }

    fun setPerfectFreehandEnable(enable: Boolean) {
        send(PlatformEvents.withType("set_stroke_taper") { putPerfectFreehandEnable(enable, this) })
    }

    fun getPerfectFreehandEnable(): Boolean {
        return SessionRead.getStrokeTaperEnabled(lastFrame)
    }

    fun setTextColor(color: String) {
        send(PlatformEvents.withType("set_text_color") { putTextColor(color, this) })
    }

    fun getTextColor(): String {
        return SessionRead.getTextColor(lastFrame)
    }

    fun setTextSize(size: Int) {
        send(PlatformEvents.withType("set_text_size") { putTextSize(size, this) })
    }

    fun getTextSize(): Int {
        return SessionRead.getTextSize(lastFrame)
    }

    fun setTextStyle(style: Int) {
        send(PlatformEvents.withType("set_text_style") { putTextStyle(style, this) })
    }

    fun getTextStyle(): Int {
        return SessionRead.getTextStyle(lastFrame)
    }

    fun setTextFontFamily(font: String) {
        send(PlatformEvents.withType("set_text_font_family") { putTextFontFamily(font, this) })
    }

    fun getTextFontFamily(): String {
        return SessionRead.getTextFontFamily(lastFrame)
    }

    fun setTextLineHeight(height: Float) {
        send(PlatformEvents.withType("set_text_line_height") { putTextLineHeight(height, this) })
    }

    fun getTextLineHeight(): Float {
        return SessionRead.getTextLineHeight(lastFrame)
    }

    fun setTextValue(value: String) {
        // Affects only boxes opened later on empty canvas; an open box keeps its text.
        pendingTextValue = value
    }

    /**
     * Opens a text box at once at numeric world `x`/`y`; a missing or non-numeric coordinate or a
     * non-map argument does nothing. A missing `value` falls back to the pending default.
     */
    fun setNextTextInput(options: Any) {
        if (options !is Map<*, *>) return
        val x = (options["x"] as? Number)?.toFloat() ?: return
        val y = (options["y"] as? Number)?.toFloat() ?: return
        openTextInput(
            worldX = x,
            worldY = y,
            initialValue = (options["value"] as? String) ?: pendingTextValue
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
        // Unlike `clear`, the command carries a timestamp.
        send(PlatformEvents.withType("clear_with_undo") { putUndoClear(this) })
    }

    fun cancelSelect() {
        send(PlatformEvents.simple("cancel_select"))
    }

    fun autoSelectedElement(id: String) {
        send(PlatformEvents.withType("auto_select_element") { putAutoSelectedId(id, this) })
    }

    fun copyElementsByIds(ids: List<String>) {
        send(PlatformEvents.withType("copy_elements") { putCopiedIds(ids, this) })
    }

    fun getSelectedElementIds(): List<String> {
        return SessionRead.getSelectedIds(lastFrame)
    }

    fun setDrawEnable(enable: Boolean) {
        // Only narrows permission: with the server denying drawing or history not yet loaded,
        // `setDrawEnable(true)` still leaves drawing off.
        requestedDrawEnabled = enable
        applyDrawPermission()
    }

    fun isDrawEnable(): Boolean {
        // The combined result, not the last value passed to `setDrawEnable`.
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
     * Calls the session directly on the caller's thread; null when there is no session.
     */
    fun exportData(): String? = session?.exportJson()

    fun importData(json: String): Int {
        // Returns -1 when there is no session; otherwise the session's own result code.
        return session?.importJson(json) ?: -1
    }

    // Stroke tapering only applies to the plain line style.
    fun isStrokeTaperBlocked(): Boolean {
        // Reads the line style from the last frame; only style 0 leaves tapering unblocked.
        return getLineStyle() != 0
    }
    private fun sendSyncJson(transport: BrideRiaImTransport, json: JSONObject) {
        transport.send(json)
    }

    private fun putInitScaleRange(json: JSONObject) {
        // Reads the field assigned by `applyInitConfig`; until then it holds the default range.
        json.put("min", initScaleRange.first)
        json.put("max", initScaleRange.second)
    }

    private fun putRatio(ratio: String, json: JSONObject) {
        json.put("ratio", ratio)
    }

    private fun putScale(boardScale: Int, json: JSONObject) {
        json.put("scale", boardScale)
    }

    private fun putThin(thin: Int, json: JSONObject) {
        // Thickness is clamped, e.g. -3 gives 0 and anything above `INDUSTRY_UNIT_MAX` gives that
        // maximum.
        json.put("thin", thin.coerceIn(0, EngineDefaults.INDUSTRY_UNIT_MAX))
    }

    private fun putColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putColorOverride(color: String, json: JSONObject) {
        // Same key as `putColor`; here it fills the shape-color command built from the brush
        // color.
        json.put("color", color)
    }

    private fun onTextInputValue(worldX: Float, worldY: Float, value: String) {
        // Commit callback from the text overlay; the world point is the one captured when the box
        // opened.
        commitTextInput(worldX, worldY, value)
    }

    private fun putTextEntry(editingId: String, trimmed: String, json: JSONObject) {
        json.put("id", editingId)
        json.put("content", trimmed)
        // Wall-clock millis at the moment the command is built.
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putTextPosition(trimmed: String, worldX: Float, worldY: Float, json: JSONObject) {
        json.put("content", trimmed)
        json.put("x", worldX)
        json.put("y", worldY)
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putKeepCourseware(json: JSONObject) {
        json.put("keep_courseware", true)
    }

    private fun putAddBoard(boardId: String, opts: Map<*, *>?, json: JSONObject) {
        json.put("board_id", boardId)
        // Switching defaults to true unless `needSwitch` is exactly false.
        val switchTo = (opts?.get("needSwitch") as? Boolean) ?: true
        json.put("switch_to", switchTo)
        json.put("remark", "")
        json.put("timestamp", System.currentTimeMillis())
        // The index is passed through with whatever type the caller gave; absent means none is
        // sent.
        opts?.get("index")?.let { idx ->
            json.put("index", idx)
        }
    }

    private fun putDeleteBoard(boardId: String, json: JSONObject) {
        json.put("board_id", boardId)
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putGotoBoard(boardId: String, json: JSONObject) {
        json.put("board_id", boardId)
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putNextBoard(json: JSONObject) {
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putPrevBoard(json: JSONObject) {
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putBoardRatio(ratio: String, json: JSONObject) {
        json.put("ratio", ratio)
    }

    private fun putBoardScale(clamped: Int, json: JSONObject) {
        json.put("scale", clamped)
    }

    private fun putBoardScroll(x: Int, y: Int, json: JSONObject) {
        // Scroll is sent under the viewport's `offset_x`/`offset_y` keys.
        json.put("offset_x", x)
        json.put("offset_y", y)
    }

    private fun putBoardRemark(boardId: String, remark: String, json: JSONObject) {
        json.put("board_id", boardId)
        json.put("remark", remark)
    }

    private fun putPageIndex(step: Int, json: JSONObject) {
        // Example: -1 becomes page 0; there is no upper bound here.
        json.put("page_index", step.coerceAtLeast(0))
    }

    private fun putTool(kind: String, json: JSONObject) {
        json.put("tool", kind)
    }

    private fun putSubTool(effectiveSub: String, json: JSONObject) {
        json.put("sub_tool", effectiveSub)
    }

    private fun putBrushColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putBrushThin(thin: Int, json: JSONObject) {
        json.put("thin", thin.coerceIn(0, EngineDefaults.INDUSTRY_UNIT_MAX))
    }

    private fun putBrushThinMode(mode: Int, json: JSONObject) {
        json.put("mode", mode)
    }

    private fun putHighlighterColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putLineStyle(style: Int, json: JSONObject) {
        json.put("style", style)
    }

    private fun putGraphColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putGraphThin(thin: Int, json: JSONObject) {
        json.put("thin", thin.coerceIn(0, EngineDefaults.INDUSTRY_UNIT_MAX))
    }

    private fun putGraphFillFlag(style: Any, json: JSONObject) {
        @Suppress("UNCHECKED_CAST")
        val m = style as Map<String, Any?>
        // Only a Boolean true enables fill; a missing key or any other value sends false.
        json.put("enabled", m["fillEnabled"] == true)
    }

    private fun putGraphFillStyle(style: Int, json: JSONObject) {
        // Fill style is clamped to 0..2, e.g. 5 gives 2.
        json.put("style", style.coerceIn(0, 2))
    }

    private fun putGraphFillPattern(style: Int, json: JSONObject) {
        json.put("style", style.coerceIn(0, 3))
    }

    private fun putGraphRoughness(roughness: Int, json: JSONObject) {
        // Roughness is clamped to 0..2.
        json.put("roughness", roughness.coerceIn(0, 2))
    }

    private fun putGraphRoundness(round: Boolean, json: JSONObject) {
        json.put("roundness", if (round) 1 else 0)
    }

    private fun putGraphFillColor(fill: String?, json: JSONObject) {
        // Null becomes JSON null, which the command uses to clear the fill.
        json.put("color", fill ?: JSONObject.NULL)
    }

    private fun putGraphFillEnabled(enabled: Boolean, json: JSONObject) {
        json.put("enabled", enabled)
    }

    private fun putGraphLineStyle(style: Int, json: JSONObject) {
        // Shape line style is clamped to 0..2.
        json.put("style", style.coerceIn(0, 2))
    }

    private fun putOvalDrawMode(mode: Int, json: JSONObject) {
        json.put("mode", mode)
    }

    private fun putEraserSize(size: Int, json: JSONObject) {
        json.put("size", size.coerceIn(0, EngineDefaults.INDUSTRY_UNIT_MAX))
    }

    private fun putEraserMode(mode: Int, json: JSONObject) {
        json.put("mode", mode)
    }

    private fun putPiecewiseErasureEnabled(enable: Boolean, json: JSONObject) {
        json.put("enabled", enable)
    }

    private fun putPiecewiseErasureMode(enable: Boolean, json: JSONObject) {
        // Piecewise on selects the piece eraser mode, and off selects whole-element erasing.
        json.put("mode", if (enable) BRIDERIA_ERASER_MODE_PIECE else BRIDERIA_ERASER_MODE_WHOLE)
    }

    private fun putLaserSize(size: Int, json: JSONObject) {
        json.put("size", size.coerceIn(0, EngineDefaults.INDUSTRY_UNIT_MAX))
    }

    private fun putPenAutoFitEnabled(json: JSONObject) {
        json.put("enabled", true)
    }

    private fun putPenAutoFitEnable(enable: Boolean, json: JSONObject) {
        json.put("enabled", enable)
    }

    private fun putPenAutoFittingMode(mode: Int, json: JSONObject) {
        // Any non-zero mode becomes 1, e.g. 5 gives 1.
        json.put("mode", if (mode == 0) 0 else 1)
    }

    private fun putPerfectFreehandEnable(enable: Boolean, json: JSONObject) {
        json.put("enabled", enable)
    }

    private fun putTextColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putTextSize(size: Int, json: JSONObject) {
        // Text size is at least 1, so 0 or a negative size becomes 1.
        json.put("size", size.coerceAtLeast(1))
    }

    private fun putTextStyle(style: Int, json: JSONObject) {
        json.put("style", style)
    }

    private fun putTextFontFamily(font: String, json: JSONObject) {
        json.put("font", font)
    }

    private fun putTextLineHeight(height: Float, json: JSONObject) {
        // Line height is raised to at least `MIN_TEXT_LINE_HEIGHT` and sent as a double.
        json.put("height", height.toDouble().coerceAtLeast(EngineDefaults.MIN_TEXT_LINE_HEIGHT))
    }

    private fun putUndoClear(json: JSONObject) {
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putAutoSelectedId(id: String, json: JSONObject) {
        json.put("id", id)
    }

    private fun putCopiedIds(ids: List<*>, json: JSONObject) {
        // Ids are sent as a JSON array in the given order, with a wall-clock timestamp.
        json.put("ids", JSONArray(ids))
        json.put("timestamp", System.currentTimeMillis())
    }

    // Throws any Throwable without declaring it.
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown as T

}
