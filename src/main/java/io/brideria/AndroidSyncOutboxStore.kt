/*
 * Buffers appended outbox records in memory and writes them to the database helper in batches on
 * one background thread. Acks, dispatch marks, pruning and clearing are queued on that same
 * thread, so they apply in call order after the inserts queued before them. listPending reads on
 * the caller's thread and does not see records that are still in the buffer.
 */
package io.brideria

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class AndroidSyncOutboxStore(context: Context) : SyncOutboxStore {
    private val dbHelper = SyncOutboxDbHelper(context.applicationContext)
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val writeBuffer = mutableListOf<SyncOutboxRecord>()
    private val flushLock = Any()

    override fun append(record: SyncOutboxRecord) {
        synchronized(flushLock) {
            writeBuffer.add(record)
        }
        scheduleFlush()
    }

    override fun appendBatch(records: List<SyncOutboxRecord>) {
        synchronized(flushLock) {
            writeBuffer.addAll(records)
        }
        scheduleFlush()
    }

    override fun listPending(roomId: String, clientId: String): List<SyncOutboxRecord> {
        return dbHelper.listPending(roomId, clientId)
    }

    override fun markAcked(opIds: List<String>) {
        if (opIds.isEmpty()) return
        ioExecutor.execute { dbHelper.delete(opIds) }
    }

    override fun markImDispatched(opIds: List<String>, dispatchedAt: Long) {
        if (opIds.isEmpty()) return
        ioExecutor.execute { dbHelper.markImDispatched(opIds, dispatchedAt) }
    }

    override fun pruneAcked(roomId: String, maxAgeMs: Long, maxCount: Int) {
        ioExecutor.execute { dbHelper.pruneAcked(roomId, maxAgeMs, maxCount) }
    }

    override fun clearRoom(roomId: String, clientId: String) {
        ioExecutor.execute { dbHelper.clearRoom(roomId, clientId) }
    }

    /**
     * Runs on the caller's thread, so buffered records are inserted before it returns; it can run
     * at the same time as work on the IO thread.
     */
    override fun flush() {
        flushWriteBuffer()
    }

    private fun scheduleFlush() {
        ioExecutor.execute { flushWriteBuffer() }
    }

    /**
     * The buffer is swapped out under the lock and inserted outside it, so appends never wait on
     * database I/O. When one task drains the records of several appends, the later queued tasks
     * find the buffer empty and return.
     */
    private fun flushWriteBuffer() {
        val batch: List<SyncOutboxRecord>
        synchronized(flushLock) {
            if (writeBuffer.isEmpty()) return
            batch = writeBuffer.toList()
            writeBuffer.clear()
        }
        dbHelper.insertBatch(batch)
    }
}
