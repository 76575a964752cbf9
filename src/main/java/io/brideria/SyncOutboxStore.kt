/*
 * Declares the outbox storage contract and two helpers for it. buildOutboxRecord gets the JSON
 * form of a record, including op_id and created_at, from SyncPolicy.buildOutboxRecord and copies
 * its fields into a typed record. createSyncOutboxStore returns an AndroidSyncOutboxStore for a
 * non-null Context and null otherwise, so callers must handle a missing store.
 */
package io.brideria

import android.content.Context
import org.json.JSONObject

internal interface SyncOutboxStore {
    fun append(record: SyncOutboxRecord)
    fun appendBatch(records: List<SyncOutboxRecord>)
    fun listPending(roomId: String, clientId: String): List<SyncOutboxRecord>
    fun markAcked(opIds: List<String>)
    fun markImDispatched(opIds: List<String>, dispatchedAt: Long = System.currentTimeMillis())
    /**
     * The defaults keep acknowledged entries for 24 × 60 × 60 × 1000 = 86,400,000 ms and cap them
     * at 1000 entries.
     */
    fun pruneAcked(roomId: String, maxAgeMs: Long = 24L * 60L * 60L * 1000L, maxCount: Int = 1000)
    fun clearRoom(roomId: String, clientId: String)
    fun flush()
}

internal fun buildOutboxRecord(roomId: String, clientId: String, envelope: JSONObject): SyncOutboxRecord {
    val record = SyncPolicy.buildOutboxRecord(roomId, clientId, envelope)
    return SyncOutboxRecord(
        opId = record.getString("op_id"),
        roomId = record.getString("room_id"),
        clientId = record.getString("client_id"),
        envelopeJson = record.getJSONObject("envelope").toString(),
        serverAck = record.optBoolean("server_ack", false),
        createdAt = record.optLong("created_at"),
        imDispatchedAt = if (record.has("im_dispatched_at") && !record.isNull("im_dispatched_at")) {
            // im_dispatched_at is set only when the key exists and is not JSON null. Otherwise the
            // record starts as undispatched.
            record.optLong("im_dispatched_at")
        } else {
            null
        },
    )
}

internal fun createSyncOutboxStore(context: Context?): SyncOutboxStore? {
    if (context == null) return null
    return AndroidSyncOutboxStore(context)
}
