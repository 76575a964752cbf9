/*
 * Converts monotonic-clock event timestamps to epoch milliseconds using one offset captured by
 * begin. toEpoch throws IllegalStateException until begin runs, and reset clears the offset.
 */
package io.brideria.bridge

class GestureTimestampMapper {
    private var epochOffsetMillis: Long? = null

    val isActive: Boolean get() = epochOffsetMillis != null

    fun begin(epochNowMillis: Long, monotonicNowMillis: Long) {
        // Epoch 5000 with monotonic 200 gives an offset of 4800, so event 250 maps to 5050.
        epochOffsetMillis = epochNowMillis - monotonicNowMillis
    }

    fun toEpoch(monotonicTimestampMillis: Long): Long {
        val offset = checkNotNull(epochOffsetMillis) {
            "Gesture timestamp mapper must be started before mapping events"
        }
        return monotonicTimestampMillis + offset
    }

    fun reset() {
        epochOffsetMillis = null
    }
}
