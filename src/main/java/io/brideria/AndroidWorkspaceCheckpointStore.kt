/*
 * Keeps only the newest checkpoint in an atomic slot and writes it on a single background thread,
 * so quick saves coalesce. Each queued task takes whatever record is newest, and tasks that find
 * the slot empty do nothing. Loads read the database directly on the caller's thread.
 */
package io.brideria

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

class AndroidWorkspaceCheckpointStore(context: Context) : WorkspaceCheckpointStore {
    private val dbHelper = WorkspaceCheckpointDbHelper(context.applicationContext)
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val pending = AtomicReference<WorkspaceCheckpointRecord?>(null)

    override fun save(record: WorkspaceCheckpointRecord) {
        pending.set(record)
        ioExecutor.execute {
            val toSave = pending.getAndSet(null) ?: return@execute
            dbHelper.save(toSave)
        }
    }

    override fun load(roomId: String, clientId: String): WorkspaceCheckpointRecord? {
        return dbHelper.load(roomId, clientId)
    }

    override fun clear(roomId: String, clientId: String) {
        ioExecutor.execute { dbHelper.clear(roomId, clientId) }
    }

    override fun flush() {
        ioExecutor.execute {
            // Only queues the write, so the pending record may not be stored yet when this
            // returns.
            pending.getAndSet(null)?.let { dbHelper.save(it) }
        }
    }
}
