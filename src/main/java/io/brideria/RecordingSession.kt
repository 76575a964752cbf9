package io.brideria

/** 录制记录。 */
data class RecordingSession(
    val recordingId: String,
    val appId: String? = null,
    val roomId: String? = null,
    val status: String,
    val externalRef: String? = null,
    val wallStart: String? = null,
    val wallEnd: String? = null,
    val startServerSeq: Long? = null,
    val endServerSeq: Long? = null,
    val startedAt: String? = null,
    val stoppedAt: String? = null,
)
