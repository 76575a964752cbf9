package io.brideria

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import io.brideria.bridge.GestureTimestampMapper
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.TextInputOverlay
import io.brideria.courseware.CoursewareHost
import io.brideria.courseware.CoursewareLoadingOverlay
import io.brideria.courseware.MediaHost
import io.brideria.courseware.MediaSync
import io.brideria.cursor.CursorController
import io.brideria.render.ImageCache
import io.brideria.render.SharedRasterRenderer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class BrideRiaEngine internal constructor(
    private val context: Context,
    val initParams: BrideRiaInitParams,
    private val emit: (type: String, payload: Array<Any?>) -> Unit
) {
    private var session: NativeEngine.EngineSession? = null
    private var view: BrideRiaView? = null
    private var destroyed = false
    private var bootstrapped = false
    private val bootstrapLatch = CountDownLatch(1)
    private val bootstrapError = AtomicReference<Throwable?>(null)
    val operationLogger = OperationLogger(
        sessionId = OperationLogger.createSessionId(),
        roomId = initParams.roomId,
        appId = initParams.userId,
        userId = initParams.userId
    )
    private var actionReporter: ActionReporter? = null
    private val cloudBootstrapExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Callback threads are daemons and so do not keep the process from exiting.
     */
    private val engineCallbackExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "brideria-engine-callback").apply { isDaemon = true }
        }
    private var lastFrame: JSONObject? = null
    private var drawEnabled = false
    // 服务端是强权：canDraw=false 时始终不可绘制；客户端仅作额外裁剪
    private var serverCanDraw = true
    private var requestedDrawEnabled = true
    // 历史数据加载完成前禁止绘制
    private var historyReady = false

    // init 时下发的缩放区间与开关
    private var initScaleRange: Pair<Int, Int> = Pair(100, 1600)
    private var enableScaleTool: Boolean = true

    // 双指捏合检测：当 enableScaleTool=true 时启用
    private var textOverlay: TextInputOverlay? = null
    private val scaleDetector: ScaleGestureDetector by lazy {
        ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private var lastDispatchAt = 0L
            private val repeatMs = 80L
            private var accumPct = 0
            private val stepPct = 8
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                if (!enableScaleTool) return false
                accumPct = 0
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                if (!enableScaleTool) return false
                val span = ((detector.scaleFactor - 1f) * 100).toInt() // 粗略百分比变化
                accumPct += span
                val now = System.currentTimeMillis()
                // Changes that arrive inside the 80 ms throttle window are not dropped. They stay
                // in accumPct and are sent with the next dispatch. toInt() truncates toward zero,
                // so a scaleFactor within about ±1% of 1 adds nothing.
                if (now - lastDispatchAt < repeatMs) return true
                lastDispatchAt = now
                // Each whole 8% step sends one zoom op, and the remainder carries over. For
                // example, factors of 1.05 and then 1.06 accumulate 5 + 6 = 11, which sends one
                // ZOOM_IN and leaves 3.
                while (accumPct >= stepPct) {
                    send(PlatformEvents.scale(NativeBridge.Op.ZOOM_IN))
                    accumPct -= stepPct
                }
                while (accumPct <= -stepPct) {
                    send(PlatformEvents.scale(NativeBridge.Op.ZOOM_OUT))
                    accumPct += stepPct
                }
                return true
            }
        })
    }

    // === State change tracking for event emission (avoid noise) ===
    private var lastCanUndo: Boolean? = null
    private var lastCanRedo: Boolean? = null
    private var lastSelectedIds: List<String>? = null
    private var lastBoardIds: List<String>? = null
    private var lastCurrentBoardId: String? = null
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

    private var requestedToolKind: String? = null
    private var pendingTextValue: String = ""
    private var editingTextId: String? = null

    private var coursewareHost: CoursewareHost? = null
    private var mediaHost: MediaHost? = null
    private val mediaSync = MediaSync()

    // === 课件原生 loading 动画 ===
    private var coursewareLoading: CoursewareLoadingOverlay? = null
    private var bootstrapLoading: BootstrapLoadingOverlay? = null
    private var bootstrapErrorOverlay: BootstrapErrorOverlay? = null

    private lateinit var syncCoordinator: SyncCoordinator

    // === IM 桥接 ===
    private var imBridge: ImBridge? = null

    // === Cloud room api / recording ===
    private var roomApiClient: RoomApiClient? = null

    @Volatile
    private var activeRecordingId: String? = null

    // === image cache ===
    // 图片解码完成后在主线程用最近一帧重新渲染。
    private val imageCache: ImageCache = ImageCache(
        {
            // Decode callbacks hop to the main thread. They do nothing after destroy or before any
            // frame has been received.
            mainHandler.post {
                if (destroyed) return@post
                val f = lastFrame ?: return@post
                renderer?.prepareFrame(f)
            }
        },
        { url, reason -> operationLogger.performanceImage("courseware_image", url, reason) },
        { url -> operationLogger.performanceImage("courseware_image", url, "loaded") },
        { event -> operationLogger.coursewareStatus(event) },
        { event -> operationLogger.coursewarePerformance(event) },
        { url -> roomApiClient?.imageHeaders(url) ?: emptyMap<String, String>() }
    )

    // === 共享渲染 ===
    private var renderer: SharedRasterRenderer? = null

    // === Surface 引导 ===
    private val mainHandler = Handler(Looper.getMainLooper())
    private var bootstrapping = false

    fun attachView(brideRiaView: BrideRiaView) {
        if (destroyed) return
        // Attaching the same view again is a no-op. A different view first tears down the old
        // one's hosts, overlays and renderer so none are duplicated.
        if (this.view === brideRiaView) return
        if (this.view != null) detachView()
        this.view = brideRiaView
        brideRiaView.isClickable = true
        brideRiaView.isFocusable = true

        // 预加载深度限制在 0..2，默认 2。
        val cfg = initParams.config
        // For example, 5 becomes 2, -1 becomes 0, and a missing or non-numeric value becomes 2.
        val preloadDepth = ((cfg?.get("preloadDepth") as? Number)?.toInt() ?: 2).coerceIn(0, 2)
        renderer = SharedRasterRenderer(
            view = brideRiaView,
            imageCache = imageCache,
            onBitmapReady = { frameW, frameH ->
                withLiveEngine { e ->
                    if (e.destroyed || e.view == null) return@withLiveEngine
                    val f = e.lastFrame ?: return@withLiveEngine
                    e.renderer?.prepareFrame(f)
                    // First-screen size is reported only for positive dimensions.
                    // Preload-completed is always sent.
                    if (frameW > 0 && frameH > 0) {
                        e.send(PlatformEvents.simple(PlatformEvents.TYPE_IMAGE_FIRST_SCREEN, frameW.toDouble(), frameH.toDouble()))
                    }
                    e.send(PlatformEvents.simple(PlatformEvents.TYPE_PRELOAD_COMPLETED))
                    e.hideCoursewareLoading()
                }
            },
            preloadParallel = preloadDepth,
            onFirstScreenPresent = { hideCoursewareLoading() },
        )
        brideRiaView.bindEngine(this)

        val authConfig = cfg?.get("authConfig") as? Map<*, *>
        if (authConfig != null) {
            requestedDrawEnabled = (authConfig["drawEnable"] as? Boolean) ?: true
        }
        val cursorController = CursorController(brideRiaView.context).apply {
            systemCursorEnable = (authConfig?.get("systemCursorEnable") as? Boolean) ?: true
        }
        this.cursorController = cursorController
        brideRiaView.bindCursorController(cursorController)
        applyDrawPermission()

        // 错误/加载浮层与课件、媒体宿主都挂在父 FrameLayout 上。
        val parent = brideRiaView.parent as? FrameLayout
        // The overlays and hosts need a FrameLayout parent. With any other parent they stay null
        // and mediaSync.snapshot is left unset.
        if (parent != null) {
            bootstrapErrorOverlay = BootstrapErrorOverlay(parent)
            bootstrapLoading = BootstrapLoadingOverlay(parent)
            if ((authConfig?.get("progressEnable") as? Boolean) == true) {
                coursewareLoading = CoursewareLoadingOverlay(parent)
            }
            coursewareHost = CoursewareHost(
                parent,
                brideRiaView,
                ::send,
                { fileId, status, url ->
                    if (currentCoursewareFileId != fileId) return@CoursewareHost
                    emit("coursewareStatus", arrayOf<Any?>(fileId, status, url))
                }
            )
            mediaHost = MediaHost(
                parent,
                brideRiaView,
                { payload -> emit("mediaStatus", arrayOf<Any?>(payload)) },
                { payload -> send(payload.toString()) }
            )
            mediaSync.snapshot = { mediaHost?.snapshot() ?: emptyList() }
        }

        // A view attached after bootstrap only announces the new surface; the engine is not
        // created again.
        if (bootstrapped) {
            send(PlatformEvents.simple("surface_created"))
        } else {
            bootstrapIfNeeded()
        }
        // 布局完成后按 View 尺寸重设并重绘。
        brideRiaView.post {
            // The view may have been detached or replaced before this post runs, so resizing
            // applies only if it is still the bound view.
            if (this.view === brideRiaView) {
                resizeToView()
                brideRiaView.invalidate()
            }
        }
    }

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
        // surface_destroyed is sent before the view and renderer are unbound.
        send(PlatformEvents.simple("surface_destroyed"))
        view?.bindCursorController(null)
        view?.bindEngine(null)
        cursorController = null
        // The renderer and view are cleared before destroy() runs. Callbacks fired during teardown
        // therefore find no renderer and no view and return early.
        val old = renderer
        renderer = null
        view = null
        old?.destroy()
    }

    /** 判断是否正绑定到指定 surface。 */
    fun isAttachedTo(brideRiaView: BrideRiaView): Boolean = this.view === brideRiaView
    fun hasAttachedView(): Boolean = view != null

    fun awaitReady(timeoutMs: Long = 30_000) : Boolean {
        // Bootstrap finishes through mainHandler.post, so waiting on the latch from the main
        // thread would block that post. Here the current state is returned without waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) return bootstrapped && bootstrapError.get() == null
        return bootstrapLatch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS) && bootstrapError.get() == null
    }

    // === 绘制权限分层 ===
    // 第一层：服务端 can_draw（服务端说了算，客户端不能覆盖）
    // 第二层：客户端 authConfig.drawEnable（只能收窄）
    // 最终 drawEnabled = historyReady && serverCanDraw && requestedDrawEnabled

    private fun applyDrawPermission() {
        // All three must hold. Any one false disables drawing, and the client flag can only narrow
        // what the server allows.
        drawEnabled = historyReady && serverCanDraw && requestedDrawEnabled
        // 同步到光标控制器。
        cursorController?.setDrawEnabled(drawEnabled)
    }

    private fun bootstrapIfNeeded() {
        // Guarding on bootstrapping stops a second attachView from starting a parallel bootstrap
        // before the first one posts its result.
        if (bootstrapped || destroyed || bootstrapping) return
        // With no view attached nothing starts, and the next attachView triggers the bootstrap.
        val view = view ?: return
        bootstrapping = true
        val cfg = initParams.config
        val productEdition = (cfg?.get("productEdition") as? String) ?: "cloud"
        val isLocal = productEdition == "local"
        if (isLocal) {
            cloudBootstrapExecutor.execute {
                try {
                    operationLogger.action("sdk.init", "start")
                    verifyLocalLicense(view)
                    // authConfig is read again here on the executor thread, so the local edition
                    // uses the same defaults as the cloud path.
                    requestedDrawEnabled = ((initParams.config?.get("authConfig") as? Map<*, *>)?.get("drawEnable") as? Boolean) ?: true
                    enableScaleTool = ((initParams.config?.get("authConfig") as? Map<*, *>)?.get("enableScaleTool") as? Boolean) ?: true
                    serverCanDraw = true
                    // Local edition 无服务端历史，直接视为 ready。
                    historyReady = true
                    drawEnabled = serverCanDraw && requestedDrawEnabled
                    createEngineAndSync(view, true, null, dataSyncEnable = false, sessionCanSync = false)
                    mainHandler.post {
                        // This re-derives drawEnabled on the main thread from all three flags and
                        // pushes the result to the cursor controller.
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

        // Failing early still counts down the latch, so awaitReady callers get false right away
        // and do not sit until the timeout.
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
                val roomApi = RoomApiClient.fromInitParams(initParams)
                    ?: throw IllegalStateException("无法解析 SDK 服务地址")
                roomApiClient = roomApi
                // The reporter starts disabled and is reconfigured once session permissions are
                // known.
                actionReporter = ActionReporter(
                    roomApi,
                    ActionReporterConfig(
                        enabled = false,
                        sdkVersion = BrideRia.version,
                        engineVersion = BrideRia.engineVersion,
                    )
                )
                operationLogger.setActionSink { actionEvent ->
                    actionReporter?.record(actionEvent)
                }
                val session = roomApi.fetchSession()
                // Only the first mismatch is reported, checked in the order appid, roomId, userId.
                // Init values are trimmed and session values are compared as returned.
                val mismatch = listOf(
                    "appid" to (session.appId != initParams.appid.trim()),
                    "roomId" to (session.roomId != initParams.roomId.trim()),
                    "userId" to (session.userId != initParams.userId.trim())
                ).firstOrNull { it.second }
                if (mismatch != null) throw IllegalStateException("${mismatch.first} 与 Room Token 不一致")
                serverCanDraw = session.permissions.canDraw
                val canSync = session.permissions.canSync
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
                createEngineAndSync(view, false, roomApi, dataSyncEnable, canSync)
                // 先完成历史加载，再放开绘制。
                val historyReady = syncCoordinator.loadInitialHistory()
                if (!historyReady) {
                    throw IllegalStateException("白板数据加载失败，请稍后重试")
                }
                // The finally guarantees that bootstrapping is cleared and the latch released even
                // if finishBootstrapSuccess throws.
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
                mainHandler.post {
                    failBootstrap(err)
                    bootstrapping = false
                    bootstrapLatch.countDown()
                }
            }
        }
    }
}
