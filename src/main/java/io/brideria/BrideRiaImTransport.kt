package io.brideria

/**
 * 自定义 IM 通道接口。
 *
 * - [send]：SDK 出站信号交由宿主侧 IM 通道投递。
 * - [onMessage]：注册入站消息处理器，宿主侧收到的信号交给 SDK。
 * - [onSendAck]：注册发送回执回调（可选）。
 * - [destroy]：释放宿主侧资源（可选）。
 */
interface BrideRiaImTransport {
    fun send(payload: Any)
    fun onMessage(handler: (Any) -> Unit)
    /**
     * The default does nothing, so transports without send acknowledgements need not override it.
     */
    fun onSendAck(handler: (String) -> Unit) {}
    fun destroy() {}
}
