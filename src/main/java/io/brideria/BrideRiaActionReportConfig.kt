package io.brideria

/**
 * Action 上报配置（enabled 控制开关；sampleRate 控制采样率；batchSize/flushIntervalMs 控制批大小/刷新间隔）。
 */
data class BrideRiaActionReportConfig(
  val enabled: Boolean?,
  val sampleRate: Double?,
  val batchSize: Int?,
  val flushIntervalMs: Long?
)
