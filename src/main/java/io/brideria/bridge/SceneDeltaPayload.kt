/*
 * Checks a decoded scene-delta JSON object and wraps it in a typed payload. parse returns either a
 * fully checked SceneDeltaPayload or null, never a partial one, and keeps the source object in
 * raw.
 */
package io.brideria.bridge

import org.json.JSONArray
import org.json.JSONObject

data class SceneDeltaPayload(
    val schemaVersion: Int,
    val baseVersion: Long,
    val version: Long,
    val fullSnapshot: Boolean,
    val upserts: JSONArray,
    val removedIds: JSONArray,
    val raw: JSONObject
) {
    companion object {
        fun parse(json: JSONObject): SceneDeltaPayload? {
            val schemaVersion = json.optInt("schema_version", -1)
            if (schemaVersion != ProtocolVersions.SCENE_DELTA) return null
            // Versions must be JSON numbers, so a numeric string such as "5" is rejected; a
            // fractional value is cut down by toLong, so 3.9 becomes 3.
            val baseVersion = (json.opt("base_version") as? Number) ?: return null
            val version = (json.opt("version") as? Number) ?: return null
            val fullSnapshot = json.opt("full_snapshot") as? Boolean ?: return null
            // A missing list becomes an empty array, but one bad element, such as an upsert that
            // is not an object or a removed id that is not a string, rejects the whole payload.
            val upserts = json.optJSONArray("upserts") ?: JSONArray()
            for (i in 0 until upserts.length()) {
                if (upserts.optJSONObject(i) == null) return null
            }
            val removedIds = json.optJSONArray("removed_ids") ?: JSONArray()
            for (i in 0 until removedIds.length()) {
                if (removedIds.opt(i) !is String) return null
            }
            return SceneDeltaPayload(
                schemaVersion = schemaVersion,
                baseVersion = baseVersion.toLong(),
                version = version.toLong(),
                fullSnapshot = fullSnapshot,
                upserts = upserts,
                removedIds = removedIds,
                raw = json
            )
        }
    }
}
