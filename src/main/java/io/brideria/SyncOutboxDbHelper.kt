/*
 * Persists outgoing sync operations in one SQLite table keyed by op_id and scoped by room and
 * client. Batch inserts, deletes and dispatch-time updates each run inside one transaction, so an
 * exception on any row rolls back that whole batch. Pending reads return unacknowledged rows for a
 * room and client, oldest first. Pruning loads every row of a room as JSON, lets
 * SyncPolicy.planPruneAcked choose the op_ids to drop, and removes them through delete.
 */
package io.brideria

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

internal class SyncOutboxDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
CREATE TABLE sync_outbox (
  op_id TEXT PRIMARY KEY,
  room_id TEXT NOT NULL,
  client_id TEXT NOT NULL,
  envelope_json TEXT NOT NULL,
  server_ack INTEGER NOT NULL DEFAULT 0,
  created_at INTEGER NOT NULL,
  im_dispatched_at INTEGER
)
""".trimIndent(),
        )
        // The index columns follow the listPending filter (room_id, client_id, server_ack) and
        // then its ORDER BY created_at, so the pending query can be answered from the index.
        db.execSQL("CREATE INDEX idx_outbox_pending ON sync_outbox (room_id, client_id, server_ack, created_at)")
    }

    /**
     * Because the table is dropped, every queued row is lost on upgrade, including rows the server
     * has not acknowledged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop and recreate the table on any schema change.
        db.execSQL("DROP TABLE IF EXISTS sync_outbox")
        onCreate(db)
    }

    /**
     * INSERT OR REPLACE means a record whose op_id already exists overwrites the stored row
     * completely, including server_ack and im_dispatched_at. An empty list commits an empty
     * transaction.
     */
    fun insertBatch(records: List<SyncOutboxRecord>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            records.forEach { record ->
                db.execSQL(
                    """
INSERT OR REPLACE INTO sync_outbox
(op_id, room_id, client_id, envelope_json, server_ack, created_at, im_dispatched_at)
VALUES (?, ?, ?, ?, ?, ?, ?)
""".trimIndent(),
                    arrayOf(
                        record.opId,
                        record.roomId,
                        record.clientId,
                        record.envelopeJson,
                        if (record.serverAck) 1 else 0,
                        record.createdAt,
                        record.imDispatchedAt,
                    ),
                )
            }
            // Without this call endTransaction rolls back. An exception from execSQL skips it, so
            // no row of the batch is kept.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The cursor reads below use indexes 0–6 in projection order, so changing the projection means
     * changing every getX index to match.
     */
    fun listPending(roomId: String, clientId: String): List<SyncOutboxRecord> {
        return readableDatabase.query(
            "sync_outbox",
            arrayOf("op_id", "room_id", "client_id", "envelope_json", "server_ack", "created_at", "im_dispatched_at"),
            "room_id = ? AND client_id = ? AND server_ack = 0",
            arrayOf(roomId, clientId),
            null,
            null,
            "created_at ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // im_dispatched_at is checked with isNull first, so an undispatched row maps
                    // to null rather than to a number.
                    add(
                        SyncOutboxRecord(
                            opId = cursor.getString(0),
                            roomId = cursor.getString(1),
                            clientId = cursor.getString(2),
                            envelopeJson = cursor.getString(3),
                            serverAck = cursor.getInt(4) != 0,
                            createdAt = cursor.getLong(5),
                            imDispatchedAt = if (cursor.isNull(6)) null else cursor.getLong(6),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Runs one delete per id in a shared transaction. Ids with no row delete nothing and do not
     * fail the batch.
     */
    fun delete(opIds: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            opIds.forEach { opId ->
                db.delete("sync_outbox", "op_id = ?", arrayOf(opId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Every listed row gets the same dispatchedAt. Ids with no row update nothing.
     */
    fun markImDispatched(opIds: List<String>, dispatchedAt: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            opIds.forEach { opId ->
                db.execSQL(
                    "UPDATE sync_outbox SET im_dispatched_at = ? WHERE op_id = ?",
                    arrayOf(dispatchedAt, opId),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The scan covers every row of the room, whatever its client or ack state;
     * SyncPolicy.planPruneAcked receives server_ack and decides which rows to drop.
     */
    fun pruneAcked(roomId: String, maxAgeMs: Long, maxCount: Int) {
        val db = writableDatabase
        val records = JSONArray()
        db.query(
            "sync_outbox",
            arrayOf("op_id", "room_id", "client_id", "envelope_json", "server_ack", "created_at", "im_dispatched_at"),
            "room_id = ?",
            arrayOf(roomId),
            null,
            null,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // An envelope that cannot be parsed becomes an empty object, so one corrupt row
                // does not stop the scan.
                val envelopeJson = runCatching { JSONObject(cursor.getString(3)) }.getOrElse { JSONObject() }
                records.put(
                    JSONObject()
                        .put("op_id", cursor.getString(0))
                        .put("room_id", cursor.getString(1))
                        .put("client_id", cursor.getString(2))
                        .put("envelope", envelopeJson)
                        .put("server_ack", cursor.getInt(4) != 0)
                        .put("created_at", cursor.getLong(5))
                        .put("im_dispatched_at", if (cursor.isNull(6)) JSONObject.NULL else cursor.getLong(6)),
                )
            }
        }
        // maxAgeMs and maxCount are passed through unchanged. The policy uses the current
        // wall-clock time for the age check.
        val dropIds = SyncPolicy.planPruneAcked(records, roomId, maxAgeMs, maxCount)
        if (dropIds.isNotEmpty()) {
            // Skipping the call when nothing is dropped avoids opening an empty write transaction.
            delete(dropIds)
        }
    }

    /**
     * Removes every row for the room and client pair, acknowledged or not, in a single statement.
     */
    fun clearRoom(roomId: String, clientId: String) {
        writableDatabase.delete("sync_outbox", "room_id = ? AND client_id = ?", arrayOf(roomId, clientId))
    }

    companion object {
        private const val DB_NAME = "brideria_sync_outbox.db"
        /**
         * Raising this value triggers onUpgrade, which discards the whole outbox.
         */
        private const val DB_VERSION = 1
    }
}
