/*
 * Keeps one workspace checkpoint per room and client in a local SQLite table. The composite
 * primary key lets save overwrite the previous row with INSERT OR REPLACE. load reads that row
 * back into a WorkspaceCheckpointRecord, and clear deletes it, all three matching on the same two
 * columns.
 */
package io.brideria

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class WorkspaceCheckpointDbHelper(
    context: Context
) : SQLiteOpenHelper(
    context,
    DB_NAME,
    null,
    DB_VERSION
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE workspace_checkpoint (
              room_id TEXT NOT NULL,
              client_id TEXT NOT NULL,
              workspace_json TEXT NOT NULL,
              updated_at INTEGER NOT NULL,
              local_checkpoint_seq INTEGER NOT NULL,
              PRIMARY KEY (room_id, client_id)
            )
            """.trimIndent()
        )
    }

    /**
     * Any version change discards every stored checkpoint and recreates the table empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS workspace_checkpoint")
        onCreate(db)
    }

    /**
     * Bound arguments follow the column order of the insert, and a row with the same room and
     * client is replaced whole, so no field of the older record survives.
     */
    fun save(record: WorkspaceCheckpointRecord) {
        writableDatabase.execSQL(
            """
            INSERT OR REPLACE INTO workspace_checkpoint
            (room_id, client_id, workspace_json, updated_at, local_checkpoint_seq)
            VALUES (?, ?, ?, ?, ?)
            """.trimIndent(),
            arrayOf(
                record.roomId,
                record.clientId,
                record.workspaceJson,
                record.updatedAt,
                record.localCheckpointSeq
            )
        )
    }

    fun load(roomId: String, clientId: String): WorkspaceCheckpointRecord? {
        val cursor = readableDatabase.query(
            "workspace_checkpoint",
            arrayOf(
                "room_id",
                "client_id",
                "workspace_json",
                "updated_at",
                "local_checkpoint_seq"
            ),
            "room_id = ? AND client_id = ?",
            arrayOf(roomId, clientId),
            null,
            null,
            null,
            "1"
        )
        // Column indexes follow the projection order above, and the primary key lets at most one
        // row match, so no match returns null.
        cursor.use {
            if (!it.moveToFirst()) return null
            return WorkspaceCheckpointRecord(
                roomId = it.getString(0),
                clientId = it.getString(1),
                workspaceJson = it.getString(2),
                updatedAt = it.getLong(3),
                localCheckpointSeq = it.getLong(4)
            )
        }
    }

    /**
     * Deleting a pair that has no row changes nothing and raises no error.
     */
    fun clear(roomId: String, clientId: String) {
        writableDatabase.delete(
            "workspace_checkpoint",
            "room_id = ? AND client_id = ?",
            arrayOf(roomId, clientId)
        )
    }

    companion object {
        private const val DB_NAME = "brideria_workspace_checkpoint.db"
        private const val DB_VERSION = 1
    }
}
