/*
 * Routes an IM transport's callbacks into a sync coordinator: inbound payloads reach the
 * coordinator unless an optional media handler claims them, and send acks are forwarded by op id.
 */
package io.brideria

/**
 * IM 入站消息与发送 ack 转交 [SyncCoordinator]。
 */
class ImBridge(
    private val transport: BrideRiaImTransport,
    private val coordinator: SyncCoordinator,
) {
    /**
     * Read on each inbound message, so setting it before or after attach both take effect.
     */
    private var mediaInbound: ((Any?) -> Boolean)? = null

    /** 返回 true 表示已消费，跳过 [SyncCoordinator.handleInboundMessage]。 */
    fun setMediaInbound(handler: ((Any?) -> Boolean)?) {
        mediaInbound = handler
    }

    fun attach() {
        transport.onMessage { payload ->
            if (mediaInbound?.invoke(payload) == true) return@onMessage
            coordinator.handleInboundMessage(payload)
        }
        transport.onSendAck { opId ->
            coordinator.ackByOpId(opId)
        }
    }

    fun destroy() {
        transport.destroy()
    }
}
