/*
 * Turns local media status reports into brideria_media_status messages and rebroadcasts video
 * state at a fixed interval, sending everything through a transport callback supplied by the
 * caller. Every public mutator posts its work to one daemon scheduler thread through
 * executeOnClock, so the enable flags, transport, snapshot provider and ticker are only read and
 * written on that thread and need no locks. Video broadcasting needs both
 * setSyncVideoStatusEnable(true) and startSyncVideoStatus; the ticker then pulls the latest items
 * from the snapshot provider on each tick. parseInbound keeps no state and filters incoming
 * payloads by the same message type.
 */
package io.brideria.courseware

import io.brideria.ShutdownSafeExecutor
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Video and audio status sync over the brideria_media_status protocol. */
class MediaSync {
    companion object {
        internal const val MEDIA_SYNC_TYPE = "brideria_media_status"

    }

    private var videoEnabled = false
    private var audioEnabled = false
    private var videoStreaming = false
    private var transport: ((JSONObject) -> Unit)? = null
    private var snapshot: () -> List<JSONObject> = { emptyList() }
    /**
     * A single daemon thread, so it does not keep the process alive and queued tasks run one at a
     * time in submission order.
     */
    private val clock = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "brideria-media-sync").apply { isDaemon = true }
    }
    private var ticker: ScheduledFuture<*>? = null

    fun setTransport(send: ((JSONObject) -> Unit)?) {
        executeOnClock { transport = send }
    }

    fun setSnapshot(snapshot: () -> List<JSONObject>) {
        executeOnClock { this.snapshot = snapshot }
    }

    fun setSyncVideoStatusEnable(enable: Boolean) {
        executeOnClock {
            videoEnabled = enable
            // Disabling video also cancels the ticker, but enabling it again does not restart it;
            // startSyncVideoStatus must be called again.
            if (!enable) stopSyncVideoStatusOnClock()
        }
    }

    fun setSyncAudioStatusEnable(enable: Boolean) {
        executeOnClock { audioEnabled = enable }
    }

    fun startSyncVideoStatus() {
        executeOnClock {
            videoStreaming = true
            // Cancelling any previous ticker first keeps repeated starts from running two
            // broadcasts per interval.
            ticker?.cancel(false)
            // Fires at once (zero delay) and then every SYNC_INTERVAL_MS; broadcastState checks
            // the flags itself, so starting while video is disabled sends nothing.
            ticker = ShutdownSafeExecutor.scheduleAtFixedRate(
                clock,
                { broadcastState() },
                0,
                MediaDefaults.SYNC_INTERVAL_MS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    fun stopSyncVideoStatus() {
        executeOnClock { stopSyncVideoStatusOnClock() }
    }

    fun onLocalStatus(payload: JSONObject) {
        // The copy is made on the caller's thread, so later changes the caller makes to payload
        // cannot alter the message built on the clock thread.
        val copy = JSONObject(payload.toString())
        executeOnClock {
            val kind = copy.optString("kind")
            // Any kind other than "video", including a missing one, is treated as audio and gated
            // by audioEnabled.
            val isVideo = kind == "video"
            if (isVideo && !videoEnabled) return@executeOnClock
            if (!isVideo && !audioEnabled) return@executeOnClock
            val msg = JSONObject()
                .put("type", MEDIA_SYNC_TYPE)
                .put("key", copy.optString("key"))
                .put("action", actionFromStatus(copy.optInt("status"), isVideo))
                .put("position", copy.optDouble("position", 0.0))
                .put("at", System.currentTimeMillis())
                .put("kind", kind)
                .put("status", copy.optInt("status"))
            send(msg)
        }
    }

    /**
     * Accepts a JSONObject or a Map and returns it only if the type matches and key and action are
     * non-blank; any other input yields null. It touches no shared state, so any thread can call
     * it.
     */
    fun parseInbound(payload: Any): JSONObject? {
        val map = when (payload) {
            is JSONObject -> payload
            is Map<*, *> -> JSONObject(payload)
            else -> return null
        }
        if (map.optString("type") != MEDIA_SYNC_TYPE) return null
        if (map.optString("key").isBlank() || map.optString("action").isBlank()) return null
        return map
    }

    fun unbind() {
        executeOnClock {
            stopSyncVideoStatusOnClock()
            // Transport and enable flags are kept, so a later setSnapshot followed by
            // startSyncVideoStatus resumes syncing.
            snapshot = { emptyList() }
        }
    }

    fun destroy() {
        executeOnClock {
            stopSyncVideoStatusOnClock()
            snapshot = { emptyList() }
            transport = null
        }
        clock.shutdownNow()
    }

    private fun executeOnClock(task: Runnable) {
        ShutdownSafeExecutor.execute(clock, task)
    }

    private fun stopSyncVideoStatusOnClock() {
        videoStreaming = false
        ticker?.cancel(false)
        ticker = null
    }

    private fun broadcastState() {
        // Only video-kind snapshot items are sent, each with action "state" and the current
        // wall-clock time.
        if (!videoStreaming || !videoEnabled) return
        for (item in snapshot()) {
            if (item.optString("kind") != "video") continue
            send(
                JSONObject()
                    .put("type", MEDIA_SYNC_TYPE)
                    .put("key", item.optString("key"))
                    .put("action", "state")
                    .put("position", item.optDouble("position", 0.0))
                    .put("at", System.currentTimeMillis())
                    .put("kind", item.optString("kind"))
                    .put("status", item.optInt("status")),
            )
        }
    }

    private fun send(message: JSONObject) {
        // With no transport set, messages are dropped silently.
        transport?.invoke(message)
    }

    /**
     * Status 1 gives "play", 2 or 3 give "pause", and any other value, for example 0 or a missing
     * status read as 0, gives "seek".
     */
    private fun actionFromStatus(status: Int, isVideo: Boolean): String =
        when (status) {
            1 -> "play"
            2, 3 -> "pause"
            else -> "seek"
        }


}
