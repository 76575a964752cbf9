/*
 * Owns one native sync runtime handle and runs every call on it under a single lock. create gets
 * the handle from NativeSyncRuntimeFfi and throws if none is returned. Once destroy has cleared
 * the handle, each query returns a neutral value: an empty array, false or 0. handle also returns
 * an empty array when the native output is null or not a JSON array.
 */
package io.brideria

import com.sun.jna.Pointer
import org.json.JSONArray
import org.json.JSONObject

/** FFI-backed sync runtime (`wb_sync_runtime_*`). */
internal class SyncRuntime(
    private var handle: Pointer?,
    private val ffi: SyncRuntimeFfi,
) {
    companion object {
        fun create(): SyncRuntime {
            val handle = NativeSyncRuntimeFfi.create()
                ?: error("SyncRuntime unavailable (libwhiteboard_ffi.so missing wb_sync_runtime_*)")
            return SyncRuntime(handle, NativeSyncRuntimeFfi)
        }
    }

    /**
     * Sharing this lock means destroy cannot free the pointer while another thread is still inside
     * an ffi call.
     */
    private val ffiLock = Any()

    fun handle(event: JSONObject): JSONArray = synchronized(ffiLock) {
        val h = handle ?: return@synchronized JSONArray()
        val out = ffi.handleJson(h, event.toString()) ?: return@synchronized JSONArray()
        runCatching { JSONArray(out) }.getOrElse { JSONArray() }
    }

    fun historyLoaded(): Boolean = synchronized(ffiLock) {
        handle?.let { ffi.historyLoaded(it) } ?: false
    }

    fun lastKnownServerSeq(): Long = synchronized(ffiLock) {
        handle?.let { ffi.lastKnownServerSeq(it) } ?: 0L
    }

    fun pendingCount(): Int = synchronized(ffiLock) {
        handle?.let { ffi.pendingCount(it) } ?: 0
    }

    /**
     * Repeated calls are harmless, because the second call finds handle already null.
     */
    fun destroy() = synchronized(ffiLock) {
        val h = handle
        if (h != null) {
            ffi.destroy(h)
        }
        handle = null
    }
}
