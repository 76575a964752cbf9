/*
 * Settings the reporter forwards to the native runtime in configure messages.
 */
package io.brideria

data class ActionReporterConfig(
    val enabled: Boolean,
    val batchSize: Int = 50,
    val flushIntervalMs: Long = 5_000L,
    val sdkVersion: String,
    val engineVersion: String,
    val platform: String = "android",
)
