package io.brideria

internal const val COURSEWARE_WAITING_FOR_SIGNED_URL = "courseware asset waiting for signed url"

/**
 * 15,000 ms is 15 seconds.
 */
internal const val COURSEWARE_REFRESH_HTTP_TIMEOUT_MS = 15_000L
