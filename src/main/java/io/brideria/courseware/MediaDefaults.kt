/*
 * Holds string and number constants for media kinds, map keys, default audio box size and volume,
 * and the status-sync message. The key helpers join a prefix and ids with ":", so slotKey("f1",
 * "m2") yields "slot:f1:m2". Ids are joined unescaped, so an id that itself contains ":" produces
 * a key that looks like one with more parts.
 */
package io.brideria.courseware

object MediaDefaults {
    const val KIND_VIDEO = "video"
    const val KIND_AUDIO = "audio"

    const val SOURCE_TYPE_VIDEO = "video"
    const val SHAPE_TYPE_AUDIO = "audio"

    const val KEY_PREFIX_SLOT = "slot"
    const val KEY_PREFIX_FILE = "file"
    const val KEY_PREFIX_ELEMENT = "element"

    const val KEY_SEPARATOR = ":"

    /**
     * Width and height for an audio element when none is given.
     */
    const val DEFAULT_AUDIO_WIDTH = 240.0
    const val DEFAULT_AUDIO_HEIGHT = 48.0
    /**
     * The default volume equals the maximum, so audio starts at full volume.
     */
    const val DEFAULT_AUDIO_VOLUME = 100
    const val AUDIO_VOLUME_MAX = 100

    /**
     * Interval in milliseconds between status syncs, so 500 means twice per second.
     */
    const val SYNC_INTERVAL_MS = 500L
    const val SYNC_MESSAGE_TYPE = "brideria_media_status"
    const val SYNC_ACTION_PLAY = "play"
    const val SYNC_ACTION_PAUSE = "pause"
    const val SYNC_ACTION_SEEK = "seek"
    const val SYNC_ACTION_STATE = "state"

    fun slotKey(fileId: String, mediaId: String): String =
        listOf(KEY_PREFIX_SLOT, fileId, mediaId).joinToString(KEY_SEPARATOR)

    fun fileKey(fileId: String): String =
        listOf(KEY_PREFIX_FILE, fileId).joinToString(KEY_SEPARATOR)

    fun elementKey(elementId: String): String =
        listOf(KEY_PREFIX_ELEMENT, elementId).joinToString(KEY_SEPARATOR)
}
