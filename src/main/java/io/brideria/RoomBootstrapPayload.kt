/*
 * Holds one room bootstrap: an optional workspace snapshot, its checkpoint sequence and the
 * envelopes that follow it.
 */
package io.brideria

import org.json.JSONObject

internal data class RoomBootstrapPayload(
    val workspace: JSONObject?,
    val checkpointSeq: Long,
    val tail: List<JSONObject>,
)
