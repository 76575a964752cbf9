/*
 * Holds one saved workspace checkpoint, keyed by room and client.
 */
package io.brideria

data class WorkspaceCheckpointRecord(
    val roomId: String,
    val clientId: String,
    /** Serialized workspace JSON. */
    val workspaceJson: String,
    val updatedAt: Long,
    val localCheckpointSeq: Long
)
