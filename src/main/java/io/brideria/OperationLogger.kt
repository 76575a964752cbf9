/*
 * Wraps a native telemetry handle that owns the log buffer and line formatting, and sends its
 * output to Android logcat, an optional line callback and an optional structured action sink. The
 * handle is created in init, which throws if the native side returns null. destroy releases the
 * handle and sets it to null; after that, action, ingestLine and getRecentActionLogs return early,
 * while setLevel and clear still pass the null handle to native code. Both callbacks are volatile,
 * and any exception they throw is swallowed.
 */
package io.brideria

import android.util.Log
import com.sun.jna.Pointer
import io.brideria.BrideRiaConstants.LogLevel
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 操作日志：所有业务逻辑在共享 Rust（wb_telemetry_*）；本类仅为 handle 持有者。
 */
class OperationLogger(
    private val sid: String,
    private val boardId: String,
    private val userId: String,
    private val clientId: String,
    capacity: Int = DEFAULT_CAPACITY,
) {
    private var handle: Pointer?

    @Volatile
    private var userCallback: ((String) -> Unit)? = null

    @Volatile
    private var actionSink: ((StructuredActionEvent) -> Unit)? = null

    init {
        handle = NativeEngine.telemetryCreate(sid, boardId, userId, clientId, capacity)
            ?: throw IllegalStateException(
                "OperationLogger unavailable (missing wb_telemetry_* in libwhiteboard_ffi)",
            )
    }

    fun setLevel(level: Int) {
        // Levels outside the OFF..TRACE range are clamped before they reach native code.
        NativeEngine.telemetrySetLevel(handle, level.coerceIn(LogLevel.OFF, LogLevel.TRACE))
    }

    fun setLogCallback(callback: ((String) -> Unit)?) {
        userCallback = callback
    }

    internal fun setActionSink(sink: ((StructuredActionEvent) -> Unit)?) {
        actionSink = sink
    }

    fun getRecentActionLogs(): List<String> {
        val h = handle ?: return emptyList()
        val json = NativeEngine.telemetryRecentJson(h) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(json)
            // Each element is read with optString, and a malformed array turns the whole result
            // into an empty list.
            List(arr.length()) { i -> arr.optString(i) }
        }.getOrElse { emptyList() }
    }

    fun clear() {
        NativeEngine.telemetryClear(handle)
    }

    fun ingestLine(line: String) {
        val h = handle ?: return
        // The raw line goes to the user callback before the native call, without console output,
        // and a later native failure does not undo this.
        emitLine(line, printConsole = false, level = LogLevel.INFO)
        val payloadJson = NativeEngine.telemetryIngestLineJson(h, line) ?: return
        // A literal "null" or blank reply ends processing without an action event.
        if (payloadJson == "null" || payloadJson.isBlank()) return
        val event = runCatching { StructuredActionEvent.fromJson(JSONObject(payloadJson)) }.getOrNull()
        if (event != null) emitAction(event)
    }

    fun action(
        action: String,
        phase: String,
        result: String? = null,
        level: Int = LogLevel.INFO,
        detail: Map<String, Any?> = emptyMap(),
    ) {
        val h = handle ?: return
        val detailJson =
            if (detail.isEmpty()) null
            else JSONObject().apply { detail.forEach { (k, v) -> v?.let { put(k, it) } } }.toString()
        val resultJson =
            NativeEngine.telemetryActionJson(
                h,
                action,
                phase,
                level,
                result,
                detailJson,
                System.currentTimeMillis(),
            ) ?: return
        val root =
            runCatching { JSONObject(resultJson) }.getOrElse { return }
        // A skipped reply, a reply with no line or event, or a reply that is not valid JSON
        // produces no output at all.
        if (root.optBoolean("skipped", false)) return
        val line = root.optString("line").takeIf { it.isNotEmpty() } ?: return
        val eventJson = root.optJSONObject("event") ?: return
        val event = StructuredActionEvent.fromJson(eventJson)
        // Console severity follows the level in the returned event, not the level that was
        // requested.
        emitLine(line, printConsole = true, level = event.level)
        emitAction(event)
    }

    fun destroy() {
        NativeEngine.telemetryDestroy(handle)
        handle = null
    }

    private fun emitAction(event: StructuredActionEvent) {
        runCatching { actionSink?.invoke(event) }
    }

    private fun emitLine(line: String, printConsole: Boolean, level: Int) {
        if (printConsole) {
            when {
                // Levels at or below ERROR log as errors, WARN logs as a warning, DEBUG and above
                // log as debug, and any other level logs as info.
                level <= LogLevel.ERROR -> Log.e(TAG, line)
                level == LogLevel.WARN -> Log.w(TAG, line)
                level >= LogLevel.DEBUG -> Log.d(TAG, line)
                else -> Log.i(TAG, line)
            }
        }
        runCatching { userCallback?.invoke(line) }
    }

    companion object {
        private const val TAG = "BrideRia-Action"
        const val DEFAULT_CAPACITY = 200

        /**
         * Gives a random UUID string that can be passed as the sid argument.
         */
        fun createSessionId(): String = UUID.randomUUID().toString()
    }
}
