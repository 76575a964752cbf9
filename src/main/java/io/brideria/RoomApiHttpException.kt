/*
 * Carries the HTTP status of a failed room API call, with a message that combines the method,
 * path, status and body.
 */
package io.brideria

import java.net.HttpURLConnection

class RoomApiHttpException(
    val status: Int,
    method: String,
    path: String,
    body: String,
) : IllegalStateException("room API $method $path failed: HTTP $status: $body") {
    val isCompactionConflict: Boolean
        get() = status == HttpURLConnection.HTTP_CONFLICT

    val isNotFound: Boolean
        get() = status == HttpURLConnection.HTTP_NOT_FOUND
}
