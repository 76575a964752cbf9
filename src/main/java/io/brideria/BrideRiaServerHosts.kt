/*
 * Picks the server base URL from an optional config map. A non-blank customServerConfig.serverHost
 * wins, trimmed; next comes a recognized serverEnvironment alias. Otherwise the production host is
 * used only when an IM transport is in use, else null. The endpoint and path constants are plain
 * strings for callers to join with that host.
 */
package io.brideria

/**
 * SDK 内置服务端 Host。
 */
object BrideRiaServerHosts {
    const val LOCAL = "https://sdk.vendor.example"
    const val TEST = "https://sdk.test.vendor.example"
    const val PRODUCTION = "https://sdk.vendor.example"
    const val DEFAULT_ENVIRONMENT = "production"
    /** 接口端点 */
    const val ENDPOINT_BOOTSTRAP = "bootstrap"
    const val ENDPOINT_OPS = "ops"
    const val ENDPOINT_SYNC_RELOAD = "sync-reload"
    /** 录屏起止 */
    const val ENDPOINT_RECORDING_START = "recording/start"
    const val ENDPOINT_RECORDING_STOP = "recording/stop"
    const val SERVER_PATH_DEFAULT = "/api/v1"
    const val RECORDING_PATH_DEFAULT = "/v1"

    @Suppress("UNCHECKED_CAST")
    fun resolve(config: Map<String, Any?>?, imTransport: Boolean): String? {
        val custom = config?.get("customServerConfig") as? Map<String, Any?>
        val privateHost = custom?.get("serverHost") as? String
        if (!privateHost.isNullOrBlank()) return privateHost.trim()
        // Aliases are matched case-insensitively after trimming, so " Staging " maps to test and
        // yields TEST; an unknown value gives null and falls through to the transport check.
        val env = normalizeEnvironment(config?.get("serverEnvironment") as? String)
        if (env != null) {
            when (env) {
                "local" -> return LOCAL
                "test" -> return TEST
                "production" -> return PRODUCTION
            }
        }
        return if (imTransport) PRODUCTION else null
    }

    private fun normalizeEnvironment(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return when (value.trim().lowercase()) {
            "local", "development", "dev" -> "local"
            "test", "staging", "preview" -> "test"
            "production", "prod", "release" -> "production"
            else -> null
        }
    }
}
