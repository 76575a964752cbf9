package io.brideria

/**
 * BrideRia 初始化参数。
 */
data class BrideRiaInitParams(
    val id: String,
    val roomId: String,
    val appid: String,
    val userId: String,
    val token: String = "",
    val license: String? = null,
    val config: Map<String, Any?>? = null,
    val imTransport: BrideRiaImTransport? = null,
)
