package io.brideria

import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.SessionRead
import io.brideria.bridge.ViewportCoords
import io.brideria.courseware.CoursewareHost
import io.brideria.courseware.MediaHost
import io.brideria.courseware.MediaSync
import io.brideria.license.LicenseRuntimeBinding
import io.brideria.license.LicenseVerifier
import io.brideria.license.LicenseVerifyResult
import io.brideria.render.SharedRasterRenderer
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class BrideRiaEngine {
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var emit: (String, Array<Any>) -> Unit
    private lateinit var initParams: BrideRiaInitParams

    private var session: NativeEngine.EngineSession? = null
    /** The host [BrideRiaView]; drives resize and repaints. */
    internal var view: BrideRiaView? = null
    private var renderer: SharedRasterRenderer? = null
    private lateinit var syncCoordinator: SyncCoordinator

    private var destroyed = false

    private var bootstrapped = false

    private lateinit var bootstrapError: AtomicReference<Throwable?>
    private lateinit var operationLogger: OperationLogger

    /** Latest decoded (image-materialized) frame the renderer paints; null until the first frame. */
    private var lastFrame: JSONObject? = null

    private var drawEnabled = false

    /** Scale range from `config.scaleRange`. */
    private var initScaleRange: Pair<Int, Int>? = null

    /** Requested active tool kind; cleared once a decoded frame reports it. */
    private var requestedToolKind: String? = null

    private var coursewareHost: CoursewareHost? = null
    private var mediaHost: MediaHost? = null

    private lateinit var mediaSync: MediaSync

    /** Bootstrap loading and error overlays, mounted lazily on the view's parent. */
    private var bootstrapLoading: BootstrapLoadingOverlay? = null
    private var bootstrapErrorOverlay: BootstrapErrorOverlay? = null
    private var imBridge: ImBridge? = null

    fun onSizeChanged(width: Int, height: Int) {
        // Zero or negative sizes, as seen before layout, are ignored rather than sent as a
        // viewport.
        if (width <= 0 || height <= 0) return
        val v = view ?: return
        val density = ViewportCoords.density(v)
        // Pixels to whole dp, truncated: 1080 px at density 2.75 is 392 dp. The floor of 1 keeps a
        // tiny view from reporting a 0 dp side.
        val widthDp = (width / density).toInt().coerceAtLeast(1)
        val heightDp = (height / density).toInt().coerceAtLeast(1)
        send(PlatformEvents.viewportResize(widthDp, heightDp, density))
    }

    private fun resizeToView() {
        val v = view ?: return
        // The floor of 1 stops `onSizeChanged` from returning early before layout, so an unlaid
        // view still sends a 1x1 dp viewport.
        onSizeChanged(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1))
    }

    // Engine frames may arrive off the main thread; view state is updated on the main handler.

    private fun onEngineFrame(frameJson: String) {
        if (destroyed) return
        // The effects reach the sync coordinator before the renderer check, so sync still sees
        // them while no renderer is attached; a `frameJson` that is not valid JSON throws here.
        val raw = JSONObject(frameJson)
        if (::syncCoordinator.isInitialized) {
            syncCoordinator.onEngineEffects(raw.optJSONArray("effects"))
        }
        val r = renderer ?: return
        // Materialize and prepare run on the calling thread; only the state updates below are
        // posted to the main thread.
        val frame = r.materialize(raw)
        r.prepareFrame(frame)
        mainHandler.post {
            // Drop frames from a renderer that was replaced in the meantime.
            if (destroyed || renderer !== r) return@post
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
        // The frame itself is not passed on; this check means nothing is painted until the first
        // posted frame has set `lastFrame`.
        val frame = lastFrame ?: return
        val r = renderer ?: return
        r.render(canvas)
    }

    private fun finishBootstrapSuccess(hasRoomApi: Boolean) {
        bootstrapped = true
        bootstrapError.set(null)
        hideBootstrapLoading()
        bootstrapErrorOverlay?.hide()
        // Posting to the view defers the resize until the view's queue runs, and the `destroyed`
        // check skips it if teardown happened first.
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
        operationLogger.action("sdk.init", "ok", "ok", details = mapOf(
            "sdk_version" to BrideRia.version,
            "engine_version" to BrideRia.engineVersion,
            "has_room_api" to hasRoomApi
        ))
    }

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
        // Runs inline on the main thread, otherwise posts. The overlay is only created when the
        // view's parent is a FrameLayout; otherwise nothing is shown.
        if (Looper.myLooper() == Looper.getMainLooper()) show() else mainHandler.post { show() }
    }

    private fun hideBootstrapLoading() {
        fun hide() {
            bootstrapLoading?.hide()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) hide() else mainHandler.post { hide() }
    }

    private fun failBootstrap(error: Throwable) {
        // The error is recorded before the overlay, whose display may be posted and happen after
        // the log and `DK_ERROR` below.
        bootstrapError.set(error)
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
        operationLogger.action("sdk.init", "fail", "error", 1, mapOf("message" to message))
        emit("DK_ERROR", arrayOf(mapOf("code" to 1, "message" to message)))
    }

    private fun verifyLocalLicense(v: BrideRiaView) {
        val runtime = LicenseRuntimeBinding(
            packageName = v.context.packageName
        )
        when (val result = LicenseVerifier.verify(
            token = initParams.license,
            expectedAppId = initParams.appid,
            runtime = runtime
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
                // `DK_LICENSE_INVALID` is emitted before this throws an IllegalStateException, so
                // listeners see the reason even though bootstrap aborts.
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

    private fun createEngineAndSync(
        v: BrideRiaView,
        effectiveLocal: Boolean,
        userRoomApi: RoomApiClient?,
        dataSync: Boolean,
        hasRoomIdentity: Boolean,
    ) {
        val roomId = initParams.roomId
        // The log sink is installed before the session is created, so logs emitted during creation
        // reach `onEngineLog`.
        NativeEngine.setEngineLogSink { line -> onEngineLog(line) }
        val eng = NativeEngine.EngineSession.create(
            roomId,
            onFrame = { onEngineRawFrame(it) },
            onEvent = { onEngineEvent(it) },
            onEffect = { onEngineNotice(it) }
        ) ?: error("Failed to create native engine (is libwhiteboard_ffi.so loaded?)")
        session = eng
        operationLogger.action("engine.create", "ok", "ok", details = mapOf("document_id" to roomId))

        // The local edition has no broadcast transport.
        val syncFps = (initParams.config?.get("syncFps") as? Number)?.toInt() ?: 25
        val broadcastTransport = if (effectiveLocal) null else initParams.imTransport
        val authCfg = initParams.config?.get("authConfig") as? Map<*, *>
        // Checkpoint upload stays on unless `authConfig.checkpointUploadEnable` is explicitly
        // false.
        val perStrokeCheckpoint = (authCfg?.get("checkpointUploadEnable") as? Boolean) ?: true
        val liveStrokeEnable = (initParams.config?.get("liveStrokeEnable") as? Boolean) ?: true
        val liveStrokeBudgetQps =
            (initParams.config?.get("liveStrokeBudgetQps") as? Number)?.toInt()
        val liveStrokeSingleShotMaxMs =
            (initParams.config?.get("liveStrokeSingleShotMaxMs") as? Number)?.toLong()
        // Data sync needs both the `dataSync` flag and a room identity.
        val dataSyncEnabled = dataSync && hasRoomIdentity
        syncCoordinator = SyncCoordinator(
            roomId = roomId, userId = initParams.userId, emit = emit,
            onError = { code, message -> onEngineError(code, message) },
            onSync = { onSyncMessage(it) },
            roomApi = userRoomApi, imTransport = broadcastTransport,
            enabled = dataSyncEnabled, syncFps = syncFps,
            perStrokeCheckpointUpload = perStrokeCheckpoint,
            liveStrokeEnable = liveStrokeEnable,
            liveStrokeBudgetQps = liveStrokeBudgetQps,
            liveStrokeSingleShotMaxMs = liveStrokeSingleShotMaxMs,
            context = v.context,
            sessionExport = {
                val json = session?.exportWorkspaceJson(initParams.roomId, 0)
                json?.let { JSONObject(it) }
            },
            onSessionLoaded = { onWorkspaceLoaded(it) },
            operationLogger = operationLogger,
            onExportRequested = { filePath, kind -> onExportRequested(filePath, kind) }
        )

        send(PlatformEvents.simple("surface_created"))
        send(PlatformEvents.withType("set_render_capabilities") { configureRenderCapabilities(this) })
        send(PlatformEvents.withType("set_collab_context") { onCollabContext(this) })
        syncCoordinator.sendCollaborationEnabled()
        // The viewport is sent only after the render capabilities and collaboration context.
        resizeToView()

        applyInitConfig()

        broadcastTransport?.let { transport ->
            val bridge = ImBridge(transport, syncCoordinator)
            bridge.setMediaInbound { applyMediaSyncInbound(it) }
            imBridge = bridge
            mediaSync.setTransport { evt -> mediaTransportSend(transport, evt) }
            // The media inbound handler and media transport are wired before attach, so messages
            // arriving on attach already have handlers.
            bridge.attach()
        }
        operationLogger.action("config.apply", "ok", "ok", details = mapOf(
            "draw_enable" to drawEnabled,
            "data_sync" to dataSync,
            "has_room_api" to (userRoomApi != null)
        ))
    }

    private fun applyInitConfig() {
        val cfg = initParams.config ?: return

        (cfg["scaleRange"] as? List<*>)?.takeIf { it.size >= 2 }?.let { rows ->
            initScaleRange = (rows[0] as Number).toInt() to (rows[1] as Number).toInt()
            send(PlatformEvents.withType("set_scale_range") { applyScaleRange(this) })
        }

        (cfg["ratio"] as? String)?.let { ratio ->
            send(PlatformEvents.withType("set_board_ratio") { applyRatio(ratio, this) })
        }
        (cfg["boardScale"] as? Number)?.toInt()?.let { boardScale ->
            send(PlatformEvents.withType("set_board_scale") { applyBoardScale(boardScale, this) })
        }

        (cfg["styleConfig"] as? Map<*, *>)?.let { style ->
            (style["brushThin"] as? Number)?.toInt()?.let { width ->
                send(PlatformEvents.withType("set_brush_thin") { applyBrushThin(width, this) })
            }
            (style["brushColor"] as? String)?.let { color ->
                send(PlatformEvents.withType("set_brush_color") { applyBrushColor(color, this) })
                // One `brushColor` sets both the brush and the graph color.
                send(PlatformEvents.withType("set_graph_color") { applyGraphColor(color, this) })
            }
        }

        (cfg["toolType"] as? Number)?.toInt()?.let { setToolType(it) }
    }

}
