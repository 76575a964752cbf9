/*
 * One outbox row in memory, mirroring the sync_outbox columns with server_ack as a Boolean.
 */
package io.brideria

internal data class SyncOutboxRecord(
    val opId: String,
    val roomId: String,
    val clientId: String,
    val envelopeJson: String,
    val serverAck: Boolean,
    val createdAt: Long,
    val imDispatchedAt: Long? = null,
)
