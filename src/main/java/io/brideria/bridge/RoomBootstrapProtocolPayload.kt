/*
 * Parses a room bootstrap document, given as a JSONObject or a Map, into a checkpoint sequence, an
 * optional workspace and a tail of sync envelopes. The workspace and each envelope are checked by
 * their own payload parsers, and only their raw JSON is kept. Any malformed part makes parse
 * return null rather than a partial result.
 */
package io.brideria.bridge

import org.json.JSONObject

/** Room bootstrap: optional workspace export, checkpoint sequence and the tail of sync envelopes. */
data class RoomBootstrapProtocolPayload(
    val workspace: JSONObject?,
    val checkpointSeq: Long,
    val tail: List<JSONObject>,
) {
    companion object {
        fun parse(data: Any): RoomBootstrapProtocolPayload? {
            val document = when (data) {
                is JSONObject -> data
                is Map<*, *> -> JSONObject(data)
                else -> return null
            }
            val workspace = if (document.has("workspace") && !document.isNull("workspace")) {
                val workspaceDocument = document.optJSONObject("workspace") ?: return null
                WorkspaceExportPayload.parse(workspaceDocument)?.raw ?: return null
            } else {
                null
            }
            // A fractional number is truncated by toLong, for example 12.9 becomes 12.
            val checkpoint = document.opt("checkpoint_seq") as? Number ?: return null
            val tailArray = document.optJSONArray("tail") ?: return null
            val tail = buildList(tailArray.length()) {
                for (index in 0 until tailArray.length()) {
                    // These returns exit parse itself, so a single bad envelope rejects the whole
                    // bootstrap.
                    add(SyncEnvelopePayload.parse(tailArray.opt(index) ?: return null)?.raw ?: return null)
                }
            }
            return RoomBootstrapProtocolPayload(workspace, checkpoint.toLong(), tail)
        }
    }
}
