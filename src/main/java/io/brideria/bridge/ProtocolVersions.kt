package io.brideria.bridge

/** Version numbers of the versioned protocol payloads. */
object ProtocolVersions {
    const val SCENE_DELTA = 1

    const val RENDER_MESSAGE = 1

    const val SYNC_ENVELOPE = 1

    /**
     * Live stroke envelopes are at version 3; the others remain at 1.
     */
    const val LIVE_STROKE_ENVELOPE = 3

    const val DOCUMENT_EXPORT = 1

    const val WORKSPACE_EXPORT = 1
}
