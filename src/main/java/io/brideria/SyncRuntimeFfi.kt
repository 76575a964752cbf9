/*
 * Abstracts the native runtime calls over a JNA pointer, so SyncRuntime can accept any
 * implementation.
 */
package io.brideria

import com.sun.jna.Pointer

internal interface SyncRuntimeFfi {
    fun create(): Pointer?
    fun destroy(handle: Pointer)
    fun handleJson(handle: Pointer, eventJson: String): String?
    fun historyLoaded(handle: Pointer): Boolean
    fun lastKnownServerSeq(handle: Pointer): Long
    fun pendingCount(handle: Pointer): Int
}
