/*
 * Models one structured log event and converts it to and from JSON. toJson writes camelCase keys
 * and omits unset optional fields. fromJson reads camelCase keys and falls back to snake_case
 * ones, so records in either style load into the same shape.
 */
package io.brideria

import io.brideria.BrideRiaConstants.LogLevel
import org.json.JSONObject

internal data class StructuredActionEvent(
    val schemaVersion: Int = SCHEMA_VERSION,
    val eventId: String,
    val sessionId: String,
    val clientSeq: Long,
    val occurredAt: Long,
    val source: String,
    val action: String,
    val phase: String,
    val level: Int,
    val result: String? = null,
    val boardId: String? = null,
    val detail: Map<String, Any?> = emptyMap(),
) {
    /**
     * The required fields are always written, each under its camelCase key.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("schemaVersion", schemaVersion)
            .put("eventId", eventId)
            .put("sessionId", sessionId)
            .put("clientSeq", clientSeq)
            .put("occurredAt", occurredAt)
            .put("source", source)
            .put("action", action)
            .put("phase", phase)
            .put("level", level)
        // Optional fields are written only when set, so a round trip through fromJson restores
        // them as null rather than as empty strings.
        result?.let { json.put("result", it) }
        boardId?.let { json.put("boardId", it) }
        // The detail key appears only for a non-empty map; a map holding only null values still
        // yields an empty detail object.
        if (detail.isNotEmpty()) {
            val detailJson = JSONObject()
            // Null detail values are left out of the JSON.
            detail.forEach { (key, value) ->
                if (value != null) detailJson.put(key, value)
            }
            json.put("detail", detailJson)
        }
        return json
    }

    companion object {
        const val SCHEMA_VERSION = 1

        const val SOURCE_SDK = "sdk"

        /**
         * Detail values are copied as raw JSON types, so nested objects come back as JSONObject,
         * not as Map.
         */
        fun fromJson(json: JSONObject): StructuredActionEvent {
            val detailMap = mutableMapOf<String, Any?>()
            val detailJson = json.optJSONObject("detail")
            if (detailJson != null) {
                for (k in detailJson.keys()) {
                    detailMap[k] = detailJson.opt(k)
                }
            }
            // The camelCase key wins, and the snake_case key is only its fallback. With neither
            // key, eventId and sessionId become empty strings and clientSeq and occurredAt become
            // 0. source defaults to SOURCE_SDK and level to LogLevel.INFO. For boardId, a JSON
            // null in either spelling counts as absent.
            return StructuredActionEvent(
                schemaVersion = json.optInt("schemaVersion", SCHEMA_VERSION),
                eventId = json.optString("eventId", json.optString("event_id")),
                sessionId = json.optString("sessionId", json.optString("session_id")),
                clientSeq = json.optLong("clientSeq", json.optLong("client_seq")),
                occurredAt = json.optLong("occurredAt", json.optLong("occurred_at")),
                source = json.optString("source", SOURCE_SDK),
                action = json.optString("action"),
                phase = json.optString("phase"),
                level = json.optInt("level", LogLevel.INFO),
                result = if (json.has("result") && !json.isNull("result")) json.optString("result") else null,
                boardId = if (json.has("boardId") && !json.isNull("boardId")) json.optString("boardId") else if (json.has("board_id") && !json.isNull("board_id")) json.optString("board_id") else null,
                detail = detailMap,
            )
        }

        /**
         * Source tag for events from the core, alongside SOURCE_SDK.
         */
        const val SOURCE_CORE = "core"
    }
}
