/*
 * Holds room API connection settings; only the token is mutable and volatile.
 */
package io.brideria

class RoomApiClientConfig(
    val roomId: String,
    val appid: String,
    @Volatile var token: String,
    val serverHost: String,
    val serverPath: String = "/api/v1",
)
