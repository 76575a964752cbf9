/*
 * Turns a sync envelope given as a JSON string, JSONObject or Map into a typed payload, returning
 * null whenever the input cannot be accepted. parse first normalizes the input to a JSONObject,
 * checks the schema version, reads each required field with a strict type check, and hands
 * base_revisions to parseBaseRevisions. The normalized JSON is kept in raw.
 */
package io.brideria.bridge

import org.json.JSONArray
import org.json.JSONObject

data class SyncEnvelopePayload(
    val schemaVersion: Int,
    val seq: Long,
    val serverSeq: Long?,
    val baseRevisions: List<BaseRevisionPayload>,
    val boardId: String,
    val op: JSONObject,
    val userId: String,
    val clientId: String,
    val timestamp: Long,
    val opId: String,
    val raw: JSONObject,
) {
    companion object {
        fun parse(data: Any): SyncEnvelopePayload? {
            // A malformed JSON string yields null through runCatching rather than throwing, and
            // any other input type is rejected.
            val json = when (data) {
                is String -> runCatching { JSONObject(data) }.getOrNull()
                is JSONObject -> data
                is Map<*, *> -> JSONObject(data)
                else -> null
            } ?: return null

            // Only schema version 1 is accepted.
            val schemaVersion = json.optInt("schema_version", -1)
            if (schemaVersion != ProtocolVersions.SYNC_ENVELOPE) return null

            // Numeric fields accept any Number and are truncated by toLong, so 7.9 becomes 7,
            // while a string such as "7" fails the cast and rejects the envelope.
            val seq = json.opt("seq") as? Number ?: return null
            // server_seq may be absent, but if the key is present with a non-numeric value,
            // including JSON null, the whole envelope is rejected.
            val serverSeq: Long? = if (json.has("server_seq")) {
                (json.opt("server_seq") as? Number)?.toLong() ?: return null
            } else {
                null
            }
            val boardId = json.opt("board_id") as? String ?: return null
            val op = json.optJSONObject("op") ?: return null
            val userId = json.opt("user_id") as? String ?: return null
            val clientId = json.opt("client_id") as? String ?: return null
            val timestamp = json.opt("ts") as? Number ?: return null
            val opId = json.opt("op_id") as? String ?: return null

            // A missing or non-array base_revisions is treated as an empty list rather than an
            // error.
            val baseRevisionsArray = json.optJSONArray("base_revisions") ?: JSONArray()
            // A single malformed entry makes parseBaseRevisions return null, which rejects the
            // whole envelope.
            val baseRevisions = parseBaseRevisions(baseRevisionsArray) ?: return null

            return SyncEnvelopePayload(
                schemaVersion = schemaVersion,
                seq = seq.toLong(),
                serverSeq = serverSeq,
                baseRevisions = baseRevisions,
                boardId = boardId,
                op = op,
                userId = userId,
                clientId = clientId,
                timestamp = timestamp.toLong(),
                opId = opId,
                raw = json,
            )
        }

        private fun parseBaseRevisions(values: JSONArray): List<BaseRevisionPayload>? {
            val parsed = ArrayList<BaseRevisionPayload>(values.length())
            for (i in 0 until values.length()) {
                val item = values.optJSONObject(i) ?: return null
                val elementId = item.opt("element_id") as? String ?: return null
                val revision = item.opt("revision") as? Number ?: return null
                // Same rule as server_seq: absent means null, while a present non-string value
                // rejects the list.
                val lastOpId = if (item.has("last_op_id")) {
                    (item.opt("last_op_id") as? String) ?: return null
                } else {
                    null
                }
                parsed += BaseRevisionPayload(
                    elementId = elementId,
                    revision = revision.toLong(),
                    lastOpId = lastOpId,
                )
            }
            return parsed
        }
    }
}
