/*
 * Validates a workspace export JSON object and wraps it. The parse method returns null at the
 * first missing or wrongly typed required field. Otherwise it keeps a few typed fields plus the
 * whole object as raw.
 */
package io.brideria.bridge

import org.json.JSONObject

data class WorkspaceExportPayload(
    val schemaVersion: Int,
    val roomId: String,
    val checkpointSeq: Long,
    val currentBoardId: String,
    val raw: JSONObject,
) {
    companion object {
        fun parse(json: JSONObject): WorkspaceExportPayload? {
            val schema = json.optInt("schema_version", -1)
            if (schema != ProtocolVersions.WORKSPACE_EXPORT) return null
            val roomId = json.opt("room_id") as? String ?: return null
            // Any Number passes this check, and toLong later truncates a fractional value.
            val checkpointSeq = json.opt("checkpoint_seq") as? Number ?: return null
            // These fields are only type-checked and not copied; callers read them through raw.
            if (json.opt("created_at") !is Number) return null
            if (json.optJSONArray("board_order") == null) return null
            if (json.opt("current_board_id") !is String) return null
            if (json.opt("ratio") !is String) return null
            if (json.opt("scale_min") !is Number || json.opt("scale_max") !is Number) return null
            if (json.optJSONObject("boards") == null) return null
            return WorkspaceExportPayload(
                schemaVersion = schema,
                roomId = roomId,
                checkpointSeq = checkpointSeq.toLong(),
                currentBoardId = json.optString("current_board_id"),
                raw = json,
            )
        }
    }
}
