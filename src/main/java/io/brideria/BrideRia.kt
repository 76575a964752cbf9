/*
 * Gives the SDK version, reads the native engine version on each access, and builds engines bound
 * to an event listener.
 */
package io.brideria

import android.content.Context

/**
 * SDK 入口：版本信息与引擎创建。
 */
object BrideRia {
    const val version = "1.0.0"

    val engineVersion: String
        get() = NativeEngine.getVersion()

    fun createEngine(
        context: Context,
        params: BrideRiaInitParams,
        listener: (type: String, payload: Array<out Any?>) -> Unit,
    ): BrideRiaEngine = BrideRiaEngine(context, params, listener)
}
