/*
 * Checks that a decoded live-stroke message has the expected shape and wraps it in a typed
 * payload. parse accepts a JSON string, JSONObject or Map. It checks the schema version, the
 * required string ids, the phase, the numeric counters and ts, then each point and its time. Any
 * failed check returns null. The whole object is kept in raw, because points and times are
 * validated but not copied into fields.
 */
package io.brideria.bridge

import org.json.JSONArray
import org.json.JSONObject

/** Parsed v3 live-stroke envelope. */
data class LiveStrokeEnvelopePayload(
    val schemaVersion: Int,
    val boardId: String,
    val userId: String,
    val clientId: String,
    val strokeId: String,
    val phase: String,
    val chunkSeq: Int,
    val pointOffset: Int,
    val raw: JSONObject,
) {
    companion object {
        fun parse(data: Any): LiveStrokeEnvelopePayload? {
            val o =
                when (data) {
                    is String -> runCatching { JSONObject(data) }.getOrNull()
                    is JSONObject -> data
                    is Map<*, *> -> JSONObject(data)
                    else -> null
                } ?: return null
            // A missing schema_version becomes -1, which fails the equality check below.
            val schemaVersion = o.optInt("schema_version", -1)
            if (schemaVersion != ProtocolVersions.LIVE_STROKE_ENVELOPE) return null
            val boardId = o.opt("board_id") as? String ?: return null
            val userId = o.opt("user_id") as? String ?: return null
            val clientId = o.opt("client_id") as? String ?: return null
            val strokeId = o.opt("stroke_id") as? String ?: return null
            val phase = o.opt("phase") as? String ?: return null
            if (!LiveStrokePhases.ALL.contains(phase)) return null
            // The Number cast rejects numeric strings, and a fractional value such as 2.7 is
            // truncated to 2.
            val chunkSeq = (o.opt("chunk_seq") as? Number)?.toInt() ?: return null
            val pointOffset = (o.opt("point_offset") as? Number)?.toInt() ?: return null
            if (o.opt("ts") !is Number) return null

            val pts = o.optJSONArray("points")
            if (pts != null) {
                for (i in 0 until pts.length()) {
                    val pt = pts.optJSONObject(i) ?: return null
                    if (pt.opt("x") !is Number || pt.opt("y") !is Number) return null
                }
            }
            val pt = o.optJSONArray("point_times") ?: JSONArray()
            // Three points need exactly three times; without points, point_times must be absent or
            // empty.
            if (pt.length() != (pts?.length() ?: 0)) return null
            for (i in 0 until pt.length()) {
                if (pt.opt(i) !is Number) return null
            }

            return LiveStrokeEnvelopePayload(
                schemaVersion = schemaVersion,
                boardId = boardId,
                userId = userId,
                clientId = clientId,
                strokeId = strokeId,
                phase = phase,
                chunkSeq = chunkSeq,
                pointOffset = pointOffset,
                raw = o,
            )
        }
    }
}
