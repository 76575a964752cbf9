/*
 * Exposes a native whiteboard library loaded through JNA as Kotlin functions that fall back to
 * null, -1, false or a fixed string when the library could not be loaded. Native results arrive in
 * two ways: as pointers to native-owned buffers, which are copied into JVM strings or byte arrays
 * and then released with the matching free function, or through callbacks that decode a UTF-8 byte
 * range into a String. EngineSession owns one engine handle, runs each call on it under one lock,
 * and keeps its callbacks reachable until destroy, after which its calls return their fallback.
 * Scene retention, sync runtime, action reporter and telemetry objects are handed out as raw
 * handles that the caller creates, passes back to the matching functions, and destroys. Engine log
 * lines go to a replaceable sink once the single native log callback has been registered.
 */
package io.brideria

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA bridge to the native `whiteboard_ffi` library.
 *
 * Draw callbacks receive the JSON payload produced by the engine for each frame.
 */
object NativeEngine {

    @Volatile
    private var logSink: ((String) -> Unit)? = null
    /**
     * Held in a field of the object so the JNA callback stays strongly reachable while native code
     * keeps its function pointer; a collected callback would leave the native side calling freed
     * memory.
     */
    private val nativeLogCallback = object : LogCallback {
        override fun invoke(line: Pointer?, len: Int) {
            // Only the first len bytes are decoded, so the text needs no terminating NUL; a null
            // pointer or a length of zero or less drops the line.
            if (line == null || len <= 0) return
            val text = String(line.getByteArray(0, len), Charsets.UTF_8)
            // The sink is read once per line, so a line is discarded when no sink is set.
            logSink?.invoke(text)
        }
    }
    /**
     * Set to true only after registration succeeds, so it stays false while the library is not
     * loaded.
     */
    private var logCallbackInstalled = false

    /**
     * Registers nativeLogCallback with the library at most once; later calls only swap the Kotlin
     * sink it forwards to.
     */
    private fun ensureLogCallbackInstalled() {
        if (logCallbackInstalled) return
        val lib = WhiteboardLib.INSTANCE ?: return
        lib.wb_log_set_callback(nativeLogCallback)
        logCallbackInstalled = true
    }

    /**
     * The callback is installed before the sink is stored; passing null leaves the native callback
     * registered but makes it discard every line.
     */
    fun setEngineLogSink(sink: ((String) -> Unit)?) {
        ensureLogCallbackInstalled()
        logSink = sink
    }

    /**
     * One class serves all three callback roles because their invoke signatures match; create
     * makes a separate instance for each role, and each instance decodes exactly len UTF-8 bytes
     * and passes the string to its own lambda.
     */
    private class FrameDrawCallback(
        private val onPayload: (String) -> Unit,
    ) : DrawCallback, SyncCallback, LiveStrokeCallback {
        override fun invoke(json: Pointer?, len: Int) {
            if (json == null || len <= 0) return
            val payload = String(json.getByteArray(0, len), Charsets.UTF_8)
            onPayload(payload)
        }
    }

    /**
     * JNA binds each declared function to the native symbol of the same name; pointer-returning
     * string functions hand back native memory, which the wrappers below release with
     * wb_engine_free_string.
     */
    private interface WhiteboardLib : Library {
        fun wb_engine_get_version(): String
        fun wb_engine_create(documentId: String, callback: DrawCallback): Pointer
        @Suppress("FunctionName")
        fun wb_engine_create_with_sync(
            documentId: String,
            callback: DrawCallback,
            syncCallback: SyncCallback?,
            liveStrokeCallback: LiveStrokeCallback?,
        ): Pointer
        fun wb_engine_destroy(handle: Pointer)
        /**
         * len is the byte count of the UTF-8 buffer, not the character count of the source string.
         */
        fun wb_engine_on_data_json(handle: Pointer, json: ByteArray, len: Int): Int
        fun wb_engine_export_json(handle: Pointer): Pointer
        fun wb_engine_text_at_point_json(handle: Pointer, x: Float, y: Float): Pointer
        @Suppress("FunctionName")
        fun wb_engine_export_workspace_json(handle: Pointer, roomId: String, checkpointSeq: Long): Pointer
        fun wb_engine_import_json(handle: Pointer, json: String): Int
        @Suppress("FunctionName")
        fun wb_engine_import_workspace_json(handle: Pointer, json: String): Int
        fun wb_engine_free_string(ptr: Pointer)
        fun wb_log_set_level(level: Int)
        fun wb_log_set_callback(callback: LogCallback?)
        /**
         * outLen receives the size of the returned buffer; the wrapper passes that same size back
         * to wb_courseware_png_free.
         */
        @Suppress("FunctionName")
        fun wb_courseware_rasterize_svg_png(
            svg: ByteArray,
            svgLen: com.sun.jna.NativeLong,
            width: Int,
            height: Int,
            outLen: com.sun.jna.ptr.NativeLongByReference,
        ): Pointer?
        fun wb_courseware_png_free(bytes: Pointer, len: com.sun.jna.NativeLong)
        @Suppress("FunctionName")
        fun wb_render_frame_png(
            frameJson: ByteArray,
            frameLen: com.sun.jna.NativeLong,
            width: Int,
            height: Int,
            outLen: com.sun.jna.ptr.NativeLongByReference,
        ): Pointer?
        fun wb_render_frame_png_free(bytes: Pointer, len: com.sun.jna.NativeLong)
        /**
         * outWidth, outHeight, outKind and outLen are out parameters that the native call fills
         * alongside the returned pixel buffer.
         */
        @Suppress("FunctionName")
        fun wb_render_frame_rgba(
            frameJson: ByteArray,
            frameLen: com.sun.jna.NativeLong,
            targetWidth: Int,
            targetHeight: Int,
            outWidth: com.sun.jna.ptr.IntByReference,
            outHeight: com.sun.jna.ptr.IntByReference,
            outKind: com.sun.jna.ptr.ByteByReference,
            outLen: com.sun.jna.ptr.NativeLongByReference,
        ): Pointer?
        fun wb_render_frame_rgba_free(bytes: Pointer, len: com.sun.jna.NativeLong)
        /**
         * Create returns an opaque handle, the other functions take it back, and destroy releases
         * it; NativeEngine passes these handles through without tracking them.
         */
        @Suppress("FunctionName")
        fun wb_scene_retention_create(): Pointer?
        @Suppress("FunctionName")
        fun wb_scene_retention_destroy(handle: Pointer?)
        @Suppress("FunctionName")
        fun wb_scene_retention_materialize_json(handle: Pointer?, frameJson: String): Pointer?
        @Suppress("FunctionName")
        fun wb_scene_retention_reset(handle: Pointer?)
        @Suppress("FunctionName")
        fun wb_sync_runtime_create(): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_runtime_destroy(handle: Pointer?)
        @Suppress("FunctionName")
        fun wb_sync_runtime_handle_json(handle: Pointer?, eventJson: String): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_runtime_history_loaded(handle: Pointer?): Int
        @Suppress("FunctionName")
        fun wb_sync_runtime_last_known_seq(handle: Pointer?): Long
        @Suppress("FunctionName")
        fun wb_sync_runtime_pending_count(handle: Pointer?): Int
        @Suppress("FunctionName")
        fun wb_sync_constants_json(): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_merge_bootstrap_page_json(
            aggregateJson: String?,
            pageJson: String,
            previousCursor: Long,
            pageCount: Int,
            expectedServerSeq: Long,
        ): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_resolve_server_host_json(inputJson: String): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_compaction_retry_delay_ms(attempt: Int): Long
        @Suppress("FunctionName")
        fun wb_sync_classify_http_error(status: Int): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_plan_courseware_asset_refresh_json(bootstrapJson: String): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_apply_courseware_asset_refresh_json(bootstrapJson: String, refreshedFilesJson: String): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_rewrite_courseware_content_urls_json(bootstrapJson: String, roomApiBase: String, roomId: String): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_rewrite_courseware_file_content_urls_json(fileJson: String, roomApiBase: String, roomId: String): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_is_expired_courseware_asset(url: String, reason: String, status: Int): Int
        @Suppress("FunctionName")
        fun wb_sync_courseware_asset_url_has_access_credential(url: String): Int
        @Suppress("FunctionName")
        fun wb_sync_needs_courseware_asset_refresh(url: String, reason: String, status: Int): Int
        @Suppress("FunctionName")
        fun wb_sync_is_waiting_for_signed_url(reason: String): Int
        @Suppress("FunctionName")
        fun wb_sync_build_outbox_record_json(roomId: String, clientId: String, envelopeJson: String, nowMs: Long): Pointer?
        @Suppress("FunctionName")
        fun wb_sync_plan_prune_acked_json(recordsJson: String, roomId: String, nowMs: Long, maxAgeMs: Long, maxCount: Int): Pointer?
        @Suppress("FunctionName")
        fun wb_license_verify_json(inputJson: String): Pointer?
        @Suppress("FunctionName")
        fun wb_action_reporter_create(): Pointer?
        @Suppress("FunctionName")
        fun wb_action_reporter_destroy(handle: Pointer?)
        @Suppress("FunctionName")
        fun wb_action_reporter_handle_json(handle: Pointer?, eventJson: String): Pointer?
        @Suppress("FunctionName")
        fun wb_telemetry_create(
            sid: String,
            boardId: String,
            userId: String,
            clientId: String,
            capacity: Int,
        ): Pointer?
        @Suppress("FunctionName")
        fun wb_telemetry_destroy(handle: Pointer?)
        @Suppress("FunctionName")
        fun wb_telemetry_set_level(handle: Pointer?, level: Int)
        @Suppress("FunctionName")
        fun wb_telemetry_clear(handle: Pointer?)
        @Suppress("FunctionName")
        fun wb_telemetry_recent_json(handle: Pointer?): Pointer?
        @Suppress("FunctionName")
        fun wb_telemetry_ingest_line_json(handle: Pointer?, line: String): Pointer?
        @Suppress("FunctionName")
        fun wb_telemetry_action_json(
            handle: Pointer?,
            action: String,
            phase: String,
            level: Int,
            result: String?,
            detailJson: String?,
            nowMs: Long,
        ): Pointer?

        companion object {
            // runCatching turns any load failure, including an UnsatisfiedLinkError, into a null
            // INSTANCE, so every wrapper takes its fallback path instead of throwing.
            val INSTANCE: WhiteboardLib? = runCatching {
                Native.load("whiteboard_ffi", WhiteboardLib::class.java)
            }.getOrNull()
        }
    }

    /**
     * True only when the native library was found and bound when INSTANCE was first initialized.
     */
    fun isLoaded(): Boolean = WhiteboardLib.INSTANCE != null

    /**
     * Returns "unknown" when the library is not loaded.
     */
    fun getVersion(): String =
        WhiteboardLib.INSTANCE?.wb_engine_get_version() ?: "unknown"

    /**
     * Passed through unchanged; it does nothing when the library is not loaded.
     */
    fun setLogLevel(level: Int) {
        WhiteboardLib.INSTANCE?.wb_log_set_level(level)
    }

    /**
     * Rasterizes courseware SVG bytes to PNG through the native library.
     */
    fun rasterizeCoursewareSvg(svg: ByteArray, width: Int = 0, height: Int = 0): ByteArray? {
        // Returns null when the library is missing. An empty input also returns null without a
        // native call, while width and height are passed through as given, including the default
        // 0.
        val lib = WhiteboardLib.INSTANCE ?: return null
        if (svg.isEmpty()) return null
        val outLen = com.sun.jna.ptr.NativeLongByReference()
        val pointer = lib.wb_courseware_rasterize_svg_png(
            svg,
            com.sun.jna.NativeLong(svg.size.toLong()),
            width,
            height,
            outLen,
        ) ?: return null
        // getByteArray takes an Int length, so the size is checked first. A length of zero or
        // less, or one above Int.MAX_VALUE (for example 3_000_000_000), frees the buffer and
        // returns null, and a negative size is clamped to 0 for the free call.
        val len = outLen.value.toLong()
        if (len <= 0 || len > Int.MAX_VALUE) {
            lib.wb_courseware_png_free(pointer, com.sun.jna.NativeLong(len.coerceAtLeast(0L)))
            return null
        }
        // The bytes are copied into a JVM array, and the finally block releases the native buffer
        // even if the copy throws.
        try {
            return pointer.getByteArray(0, len.toInt())
        } finally {
            lib.wb_courseware_png_free(pointer, com.sun.jna.NativeLong(len))
        }
    }

    /**
     * Renders a frame JSON to PNG bytes through the native library.
     */
    fun rasterizeRenderFrame(frameJson: String, width: Int, height: Int): ByteArray? {
        val lib = WhiteboardLib.INSTANCE ?: return null
        // Non-positive dimensions are rejected before any native call; the SVG path does not check
        // them.
        if (width <= 0 || height <= 0) return null
        // The native call receives the UTF-8 byte count, so a string such as "é" passes a length
        // of 2 rather than 1.
        val frameBytes = frameJson.toByteArray(Charsets.UTF_8)
        val outLen = com.sun.jna.ptr.NativeLongByReference()
        val pointer = lib.wb_render_frame_png(
            frameBytes,
            com.sun.jna.NativeLong(frameBytes.size.toLong()),
            width,
            height,
            outLen,
        ) ?: return null
        // Same size check and release rule as the SVG path, using the frame-specific free
        // function.
        val len = outLen.value.toLong()
        if (len <= 0 || len > Int.MAX_VALUE) {
            lib.wb_render_frame_png_free(pointer, com.sun.jna.NativeLong(len.coerceAtLeast(0L)))
            return null
        }
        // The native buffer is freed in finally once it has been copied, so the returned array is
        // owned by the JVM.
        try {
            return pointer.getByteArray(0, len.toInt())
        } finally {
            lib.wb_render_frame_png_free(pointer, com.sun.jna.NativeLong(len))
        }
    }

    /**
     * Renders a frame JSON to an RGBA packet.
     * `transient` is true when the native output kind flag is non-zero.
     */
    fun rasterizeVectorPacket(frameJson: String, width: Int, height: Int): VectorRasterPacket? {
        // Same preconditions as rasterizeRenderFrame: library loaded and both requested dimensions
        // positive.
        val lib = WhiteboardLib.INSTANCE ?: return null
        if (width <= 0 || height <= 0) return null
        val frameBytes = frameJson.toByteArray(Charsets.UTF_8)
        // The reported width and height come from the native side and may differ from the
        // requested size.
        val outWidth = com.sun.jna.ptr.IntByReference()
        val outHeight = com.sun.jna.ptr.IntByReference()
        val outKind = com.sun.jna.ptr.ByteByReference()
        val outLen = com.sun.jna.ptr.NativeLongByReference()
        val pointer = lib.wb_render_frame_rgba(
            frameBytes,
            com.sun.jna.NativeLong(frameBytes.size.toLong()),
            width,
            height,
            outWidth,
            outHeight,
            outKind,
            outLen,
        ) ?: return null
        // The pixel buffer size comes from outLen and is not checked against width × height × 4.
        val len = outLen.value.toLong()
        if (len <= 0 || len > Int.MAX_VALUE) {
            lib.wb_render_frame_rgba_free(pointer, com.sun.jna.NativeLong(len.coerceAtLeast(0L)))
            return null
        }
        try {
            return VectorRasterPacket(
                width = outWidth.value,
                height = outHeight.value,
                transient = outKind.value.toInt() != 0,
                pixels = pointer.getByteArray(0, len.toInt()),
            )
        } finally {
            // Freed with the same length that was read from outLen.
            lib.wb_render_frame_rgba_free(pointer, com.sun.jna.NativeLong(len))
        }
    }

    /**
     * ok is true only when the smoke run created a session, got return code 0 and saw at least one
     * frame; error then stays null.
     */
    data class SmokeResult(
        val ok: Boolean,
        val version: String,
        val frameCount: Int,
        val error: String? = null,
    )

    /** One live engine instance. */
    class EngineSession private constructor(
        val handle: Pointer,
        // Keeps the JNA callbacks strongly reachable while the native engine may call them.
        private val callbacks: List<Callback>,
    ) {
        /**
         * All native calls on this handle, and destroy, synchronize on this lock, so destroy
         * cannot free the handle while another thread is inside a call that uses it.
         */
        private val ffiLock = Any()

        /**
         * Changed only inside the lock, so a call that takes the lock after destroy sees false and
         * returns its fallback.
         */
        @Volatile
        private var alive = true

        /**
         * Runs block with the bound library as its receiver while holding the lock, and returns
         * onDead when the session is destroyed or the library is missing.
         */
        private fun <T> withAliveHandle(onDead: T, block: WhiteboardLib.() -> T): T {
            synchronized(ffiLock) {
                if (!alive) return onDead
                val lib = WhiteboardLib.INSTANCE ?: return onDead
                return lib.block()
            }
        }

        /** Feeds a JSON message to the engine; returns the native result code, or -1 if unavailable. */
        fun send(json: String): Int = withAliveHandle(-1) {
            // Sent as UTF-8 bytes with their byte count, matching wb_engine_on_data_json.
            val buf = json.toByteArray(Charsets.UTF_8)
            wb_engine_on_data_json(handle, buf, buf.size)
        }

        fun exportJson(): String? = withAliveHandle(null) {
            // A null return means there is nothing to export, so the result is null.
            val ptr = wb_engine_export_json(handle) ?: return@withAliveHandle null
            if (ptr == Pointer.NULL) return@withAliveHandle null
            try {
                // Reads up to the terminating NUL byte; the finally block then hands the pointer
                // back to wb_engine_free_string, even if reading fails.
                ptr.getString(0)
            } finally {
                wb_engine_free_string(ptr)
            }
        }

        /**
         * Coordinates are passed through unchanged; the string is read and freed the same way as
         * in exportJson.
         */
        fun textAtPointJson(x: Float, y: Float): String? = withAliveHandle(null) {
            val ptr = wb_engine_text_at_point_json(handle, x, y) ?: return@withAliveHandle null
            if (ptr == Pointer.NULL) return@withAliveHandle null
            try {
                ptr.getString(0)
            } finally {
                wb_engine_free_string(ptr)
            }
        }

        /**
         * JNA converts json into a NUL-terminated native string for the call; -1 means the session
         * is dead or the library is missing.
         */
        fun importJson(json: String): Int = withAliveHandle(-1) {
            wb_engine_import_json(handle, json)
        }

        /**
         * roomId and checkpointSeq are passed straight through; the result is read and freed as in
         * exportJson.
         */
        fun exportWorkspaceJson(roomId: String, checkpointSeq: Long): String? = withAliveHandle(null) {
            val ptr = wb_engine_export_workspace_json(handle, roomId, checkpointSeq) ?: return@withAliveHandle null
            if (ptr == Pointer.NULL) return@withAliveHandle null
            try {
                ptr.getString(0)
            } finally {
                wb_engine_free_string(ptr)
            }
        }

        fun importWorkspaceJson(json: String): Int = withAliveHandle(-1) {
            wb_engine_import_workspace_json(handle, json)
        }

        /**
         * Idempotent: the first call clears alive and destroys the handle, and later calls see
         * alive false and do nothing.
         */
        fun destroy() {
            synchronized(ffiLock) {
                if (alive) {
                    alive = false
                    WhiteboardLib.INSTANCE?.wb_engine_destroy(handle)
                }
            }
        }

        companion object {
            /**
             * Returns null when the library is missing or the native side returns a null handle.
             */
            fun create(
                documentId: String,
                onFrame: (String) -> Unit,
                onSyncOut: ((String) -> Unit)? = null,
                onLiveStrokeOut: ((String) -> Unit)? = null,
            ): EngineSession? {
                val lib = WhiteboardLib.INSTANCE ?: return null
                val frameCb = FrameDrawCallback(onFrame)
                val callbacks = mutableListOf<Callback>(frameCb)
                // With neither optional callback, the plain create call is used; otherwise
                // create_with_sync receives null for whichever callback was omitted.
                val ptr = if (onSyncOut == null && onLiveStrokeOut == null) {
                    lib.wb_engine_create(documentId, frameCb)
                } else {
                    val syncCb = onSyncOut?.let { FrameDrawCallback(it) }
                    val liveCb = onLiveStrokeOut?.let { FrameDrawCallback(it) }
                    // Each callback passed to native code joins the list held by the session, so
                    // none can be collected while the engine may still call it.
                    syncCb?.let { callbacks.add(it) }
                    liveCb?.let { callbacks.add(it) }
                    lib.wb_engine_create_with_sync(documentId, frameCb, syncCb, liveCb)
                }
                // On failure no session is returned, so the callback objects are not kept.
                if (ptr == Pointer.NULL) return null
                return EngineSession(ptr, callbacks)
            }
        }
    }

    /** Minimal smoke: create → viewport_resize → destroy. Reports the frame count. */
    fun runSmoke(documentId: String = "smoke"): SmokeResult {
        if (!isLoaded()) {
            return SmokeResult(
                ok = false,
                version = getVersion(),
                frameCount = 0,
                error = "libwhiteboard_ffi.so not loaded (run build-android-ffi.sh with NDK)",
            )
        }
        var frameCount = 0
        // The onFrame lambda only counts deliveries, so frameCount is the number of draw callbacks
        // received before destroy.
        val session = EngineSession.create(documentId, onFrame = { frameCount++ })
            ?: return SmokeResult(false, getVersion(), 0, "engine create failed")
        // A single resize to 800×600 at dpr 1.0 is expected to produce at least one frame.
        val rc = session.send("{\"type\":\"viewport_resize\",\"width\":800,\"height\":600,\"dpr\":1.0}")
        session.destroy()
        // Both conditions must hold; for example, rc=0 with no frames gives ok=false and error
        // "rc=0 frames=0".
        val ok = frameCount >= 1 && rc == 0
        return SmokeResult(
            ok = ok,
            version = getVersion(),
            frameCount = frameCount,
            error = if (ok) null else "rc=$rc frames=$frameCount",
        )
    }

    /**
     * Because pixels is a ByteArray, the generated equals and hashCode compare it by reference,
     * not by content.
     */
    data class VectorRasterPacket(
        val width: Int,
        val height: Int,
        val transient: Boolean,
        val pixels: ByteArray,
    )

    /**
     * Returns null when the library is missing; pair every non-null handle with one
     * sceneRetentionDestroy call.
     */
    fun sceneRetentionCreate(): Pointer? =
        WhiteboardLib.INSTANCE?.wb_scene_retention_create()

    fun sceneRetentionDestroy(handle: Pointer?) {
        WhiteboardLib.INSTANCE?.wb_scene_retention_destroy(handle)
    }

    /**
     * The native result is copied and freed through readFreedString.
     */
    fun sceneRetentionMaterializeJson(handle: Pointer, frameJson: String): String? =
        readFreedString(WhiteboardLib.INSTANCE?.wb_scene_retention_materialize_json(handle, frameJson))

    fun sceneRetentionReset(handle: Pointer?) {
        WhiteboardLib.INSTANCE?.wb_scene_retention_reset(handle)
    }

    /**
     * Returns null when the library is missing; the handle feeds the syncRuntime functions below.
     */
    fun syncRuntimeCreate(): Pointer? =
        WhiteboardLib.INSTANCE?.wb_sync_runtime_create()

    fun syncRuntimeDestroy(handle: Pointer?) {
        WhiteboardLib.INSTANCE?.wb_sync_runtime_destroy(handle)
    }

    /**
     * Same read-then-free sequence as readFreedString, written inline; a null native result gives
     * null.
     */
    fun syncRuntimeHandleJson(handle: Pointer, eventJson: String): String? {
        val lib = WhiteboardLib.INSTANCE ?: return null
        val ptr = lib.wb_sync_runtime_handle_json(handle, eventJson) ?: return null
        if (ptr == Pointer.NULL) return null
        return try {
            ptr.getString(0)
        } finally {
            lib.wb_engine_free_string(ptr)
        }
    }

    /**
     * A non-zero native int means true; a missing library reads as false.
     */
    fun syncRuntimeHistoryLoaded(handle: Pointer): Boolean =
        (WhiteboardLib.INSTANCE?.wb_sync_runtime_history_loaded(handle) ?: 0) != 0

    /**
     * Returns 0 when the library is missing, which matches a real sequence number of 0.
     */
    fun syncRuntimeLastKnownSeq(handle: Pointer): Long =
        WhiteboardLib.INSTANCE?.wb_sync_runtime_last_known_seq(handle) ?: 0L

    fun syncRuntimePendingCount(handle: Pointer): Int =
        WhiteboardLib.INSTANCE?.wb_sync_runtime_pending_count(handle) ?: 0

    /**
     * Returns null for a missing library or a null pointer; otherwise it copies the NUL-terminated
     * string and frees the native copy with wb_engine_free_string in finally.
     */
    private fun readFreedString(ptr: Pointer?): String? {
        val lib = WhiteboardLib.INSTANCE ?: return null
        if (ptr == null || ptr == Pointer.NULL) return null
        return try {
            ptr.getString(0)
        } finally {
            lib.wb_engine_free_string(ptr)
        }
    }

    /**
     * A null aggregateJson is passed to native code as a null string pointer.
     */
    fun syncMergeBootstrapPageJson(
        aggregateJson: String?,
        pageJson: String,
        previousCursor: Long,
        pageCount: Int,
        expectedServerSeq: Long,
    ): String? =
        readFreedString(
            WhiteboardLib.INSTANCE?.wb_sync_merge_bootstrap_page_json(
                aggregateJson,
                pageJson,
                previousCursor,
                pageCount,
                expectedServerSeq,
            ),
        )

    /**
     * A negative native value becomes null, as does a missing library; for example -1 gives null
     * and 500 gives 500.
     */
    fun syncCompactionRetryDelayMs(attempt: Int): Long? {
        val lib = WhiteboardLib.INSTANCE ?: return null
        val value = lib.wb_sync_compaction_retry_delay_ms(attempt)
        return if (value < 0L) null else value
    }

    /**
     * Falls back to "transient" when the library is missing or the native call returns null.
     */
    fun syncClassifyHttpError(status: Int): String =
        readFreedString(WhiteboardLib.INSTANCE?.wb_sync_classify_http_error(status)) ?: "transient"

    fun syncPlanCoursewareAssetRefreshJson(bootstrapJson: String): String? =
        readFreedString(WhiteboardLib.INSTANCE?.wb_sync_plan_courseware_asset_refresh_json(bootstrapJson))

    fun syncApplyCoursewareAssetRefreshJson(bootstrapJson: String, refreshedFilesJson: String): String? =
        readFreedString(
            WhiteboardLib.INSTANCE?.wb_sync_apply_courseware_asset_refresh_json(bootstrapJson, refreshedFilesJson),
        )

    fun syncRewriteCoursewareContentUrlsJson(bootstrapJson: String, roomApiBase: String, roomId: String): String? =
        readFreedString(
            WhiteboardLib.INSTANCE?.wb_sync_rewrite_courseware_content_urls_json(bootstrapJson, roomApiBase, roomId),
        )

    fun syncRewriteCoursewareFileContentUrlsJson(fileJson: String, roomApiBase: String, roomId: String): String? =
        readFreedString(
            WhiteboardLib.INSTANCE?.wb_sync_rewrite_courseware_file_content_urls_json(fileJson, roomApiBase, roomId),
        )

    /**
     * A null status is sent as -1; a missing library gives false.
     */
    fun syncIsExpiredCoursewareAsset(url: String, reason: String, status: Int?): Boolean =
        (WhiteboardLib.INSTANCE?.wb_sync_is_expired_courseware_asset(url, reason, status ?: -1) ?: 0) != 0

    /**
     * Unlike the other predicates, the fallback when the library is missing is 1, so this returns
     * true.
     */
    fun syncCoursewareAssetUrlHasAccessCredential(url: String): Boolean =
        (WhiteboardLib.INSTANCE?.wb_sync_courseware_asset_url_has_access_credential(url) ?: 1) != 0

    /**
     * A null status becomes -1, and a missing library gives false, as in
     * syncIsExpiredCoursewareAsset.
     */
    fun syncNeedsCoursewareAssetRefresh(url: String, reason: String, status: Int?): Boolean =
        (WhiteboardLib.INSTANCE?.wb_sync_needs_courseware_asset_refresh(url, reason, status ?: -1) ?: 0) != 0

    fun syncIsWaitingForSignedUrl(reason: String): Boolean =
        (WhiteboardLib.INSTANCE?.wb_sync_is_waiting_for_signed_url(reason) ?: 0) != 0

    fun syncResolveServerHostJson(inputJson: String): String? =
        readFreedString(WhiteboardLib.INSTANCE?.wb_sync_resolve_server_host_json(inputJson))

    /**
     * nowMs is passed as given; the result string is read and freed through readFreedString.
     */
    fun syncBuildOutboxRecordJson(roomId: String, clientId: String, envelopeJson: String, nowMs: Long): String? =
        readFreedString(WhiteboardLib.INSTANCE?.wb_sync_build_outbox_record_json(roomId, clientId, envelopeJson, nowMs))

    /**
     * Threshold arguments are passed through as given, with no checks on the Kotlin side.
     */
    fun syncPlanPruneAckedJson(
        recordsJson: String,
        roomId: String,
        nowMs: Long,
        maxAgeMs: Long,
        maxCount: Int,
    ): String? =
        readFreedString(
            WhiteboardLib.INSTANCE?.wb_sync_plan_prune_acked_json(recordsJson, roomId, nowMs, maxAgeMs, maxCount),
        )

    fun licenseVerifyJson(inputJson: String): String? =
        readFreedString(WhiteboardLib.INSTANCE?.wb_license_verify_json(inputJson))

    /**
     * Returns null when the library is missing; the handle is used by actionReporterHandleJson and
     * released with actionReporterDestroy.
     */
    fun actionReporterCreate(): Pointer? =
        WhiteboardLib.INSTANCE?.wb_action_reporter_create()

    fun actionReporterDestroy(handle: Pointer?) {
        WhiteboardLib.INSTANCE?.wb_action_reporter_destroy(handle)
    }

    /**
     * A null native result returns early; otherwise readFreedString copies and frees it.
     */
    fun actionReporterHandleJson(handle: Pointer, eventJson: String): String? {
        val lib = WhiteboardLib.INSTANCE ?: return null
        val ptr = lib.wb_action_reporter_handle_json(handle, eventJson) ?: return null
        return readFreedString(ptr)
    }

    /**
     * capacity and the identifier strings are passed through unchanged.
     */
    fun telemetryCreate(sid: String, boardId: String, userId: String, clientId: String, capacity: Int): Pointer? =
        WhiteboardLib.INSTANCE?.wb_telemetry_create(sid, boardId, userId, clientId, capacity)

    fun telemetryDestroy(handle: Pointer?) {
        WhiteboardLib.INSTANCE?.wb_telemetry_destroy(handle)
    }

    fun telemetrySetLevel(handle: Pointer?, level: Int) {
        WhiteboardLib.INSTANCE?.wb_telemetry_set_level(handle, level)
    }

    fun telemetryClear(handle: Pointer?) {
        WhiteboardLib.INSTANCE?.wb_telemetry_clear(handle)
    }

    /**
     * The JSON is copied and the native string freed through readFreedString.
     */
    fun telemetryRecentJson(handle: Pointer): String? =
        readFreedString(WhiteboardLib.INSTANCE?.wb_telemetry_recent_json(handle))

    fun telemetryIngestLineJson(handle: Pointer, line: String): String? =
        readFreedString(WhiteboardLib.INSTANCE?.wb_telemetry_ingest_line_json(handle, line))

    /**
     * Nullable result and detailJson are passed to native code as null string pointers.
     */
    fun telemetryActionJson(
        handle: Pointer,
        action: String,
        phase: String,
        level: Int,
        result: String?,
        detailJson: String?,
        nowMs: Long,
    ): String? =
        readFreedString(
            WhiteboardLib.INSTANCE?.wb_telemetry_action_json(
                handle,
                action,
                phase,
                level,
                result,
                detailJson,
                nowMs,
            ),
        )

    /**
     * JNA calls the single invoke method of a Callback; these four interfaces share one signature
     * so FrameDrawCallback can implement three of them.
     */
    interface DrawCallback : Callback {
        fun invoke(json: Pointer?, len: Int)
    }

    interface LiveStrokeCallback : Callback {
        fun invoke(json: Pointer?, len: Int)
    }

    /**
     * Handled only by nativeLogCallback, which forwards each decoded line to logSink.
     */
    interface LogCallback : Callback {
        fun invoke(line: Pointer?, len: Int)
    }

    interface SyncCallback : Callback {
        fun invoke(json: Pointer?, len: Int)
    }
}
