/*
 * Wraps a native action-reporter handle: JSON messages go in as strings and JSON command arrays
 * come back. A missing handle, a null result or an unparseable reply each give an empty array, so
 * the caller does nothing.
 */
package io.brideria

import com.sun.jna.Pointer
import org.json.JSONArray
import org.json.JSONObject

class ActionReporterRuntime private constructor(
    private var handle: Pointer?,
) {
    fun handle(event: JSONObject): JSONArray {
        val h = handle ?: return JSONArray()
        val result = NativeEngine.actionReporterHandleJson(h, event.toString()) ?: return JSONArray()
        return runCatching { JSONArray(result) }.getOrDefault(JSONArray())
    }

    /**
     * Clearing the handle makes later handle calls return empty arrays and a second destroy do
     * nothing.
     */
    fun destroy() {
        handle?.let { NativeEngine.actionReporterDestroy(it) }
        handle = null
    }

    companion object {
        fun create(): ActionReporterRuntime {
            val h = NativeEngine.actionReporterCreate()
                ?: error("ActionReporterRuntime unavailable")
            return ActionReporterRuntime(h)
        }
    }
}
