/*
 * Contract for saving, loading, clearing and flushing workspace checkpoints by room and client.
 */
package io.brideria

interface WorkspaceCheckpointStore {
    fun save(record: WorkspaceCheckpointRecord)

    fun load(roomId: String, clientId: String): WorkspaceCheckpointRecord?

    fun clear(roomId: String, clientId: String)

    fun flush()
}
