/*
 * Wraps an engine as a (String) -> Unit that forwards each message to its send.
 */
package io.brideria

internal class EngineSendReference(private val receiver: BrideRiaEngine) : (String) -> Unit {
    override fun invoke(message: String) {
        receiver.send(message)
    }
}
