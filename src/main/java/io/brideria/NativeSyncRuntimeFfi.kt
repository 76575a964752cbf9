/*
 * Implements SyncRuntimeFfi by forwarding each call straight to NativeEngine and passing the
 * native handle through unchanged. The handle comes from create, is used by the query and event
 * calls, and is released by destroy.
 */
package io.brideria

import com.sun.jna.Pointer

internal object NativeSyncRuntimeFfi : SyncRuntimeFfi {
    override fun create(): Pointer? = NativeEngine.syncRuntimeCreate()

    override fun destroy(handle: Pointer) {
        NativeEngine.syncRuntimeDestroy(handle)
    }

    override fun handleJson(handle: Pointer, eventJson: String): String? =
        NativeEngine.syncRuntimeHandleJson(handle, eventJson)

    override fun historyLoaded(handle: Pointer): Boolean =
        NativeEngine.syncRuntimeHistoryLoaded(handle)

    override fun lastKnownServerSeq(handle: Pointer): Long =
        NativeEngine.syncRuntimeLastKnownSeq(handle)

    override fun pendingCount(handle: Pointer): Int =
        NativeEngine.syncRuntimePendingCount(handle)
}
