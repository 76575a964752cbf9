/*
 * Batches action events through a native runtime that acts as a state machine. Each public call
 * becomes a JSON message that is posted to a single-thread scheduled actor, which passes it to the
 * runtime and then carries out the commands the runtime returns. A command either sends a batch
 * over HTTP on a separate IO thread, whose outcome comes back as a flush_result message, or starts
 * or cancels a timer that later feeds a timer message back in. Runtime calls and flush-timer state
 * stay on the actor thread, and the volatile destroyed flag lets any thread stop new work.
 */
package io.brideria

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal class ActionReporter(
    private val roomApi: RoomApiClient,
    config: ActionReporterConfig,
) {
    /**
     * Replaced by configure; the runtime gets its own copy of these values as JSON.
     */
    private var config: ActionReporterConfig = config
    /**
     * Its single thread makes runtime.handle calls and timer bookkeeping run one at a time, in
     * posting order.
     */
    private val actor = Executors.newSingleThreadScheduledExecutor()
    /**
     * HTTP reports run here so a slow request never blocks the actor; its single thread sends
     * batches one at a time.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var flushFuture: ScheduledFuture<*>? = null

    /**
     * create throws if the native runtime cannot be created, so constructing the reporter fails
     * too.
     */
    private val runtime = ActionReporterRuntime.create()

    @Volatile
    private var destroyed = false
    /**
     * Read and written only on the actor thread; while true, at most one flush timer is pending.
     */
    private var flushPosted = false

    init {
        // The actor runs tasks in order, so this configure message reaches the runtime before any
        // later enqueue.
        dispatch(
            JSONObject().put("type", "configure").put(
                "config",
                JSONObject().put("enabled", config.enabled).put("batch_size", config.batchSize)
                    .put("flush_interval_ms", config.flushIntervalMs).put("sdk_version", config.sdkVersion)
                    .put("engine_version", config.engineVersion).put("platform", config.platform),
            ),
        )
    }

    fun configure(config: ActionReporterConfig) {
        this.config = config
        dispatch(
            JSONObject().put("type", "configure").put(
                "config",
                JSONObject().put("enabled", config.enabled).put("batch_size", config.batchSize)
                    .put("flush_interval_ms", config.flushIntervalMs).put("sdk_version", config.sdkVersion)
                    .put("engine_version", config.engineVersion).put("platform", config.platform),
            ),
        )
    }

    fun enqueue(event: StructuredActionEvent) {
        dispatch(JSONObject().put("type", "enqueue").put("event", event.toJson()))
    }

    fun enqueue(event: JSONObject) {
        dispatch(JSONObject().put("type", "enqueue").put("event", event))
    }

    fun flush() {
        dispatch(JSONObject().put("type", "timer"))
    }

    /**
     * Setting the flag first makes dispatch drop new messages, and makes queued tasks return at
     * once. The native handle is freed on the actor thread, so it cannot race a runtime.handle
     * call. If the actor already rejects work, both executors are shut down directly.
     */
    fun destroy() {
        destroyed = true
        flushFuture?.cancel(false)
        try {
            actor.execute {
                runtime.destroy()
                ioExecutor.shutdown()
                actor.shutdown()
            }
        } catch (_: RejectedExecutionException) {
            ioExecutor.shutdown()
            actor.shutdown()
        }
    }

    /**
     * Messages are dropped silently after destroy or when the actor rejects them.
     */
    private fun dispatch(event: JSONObject) {
        if (destroyed) return
        try {
            actor.execute { dispatchOnActor(event) }
        } catch (_: RejectedExecutionException) {
        }
    }

    // Feeds the event to the native runtime and carries out the commands it returns.
    private fun dispatchOnActor(event: JSONObject) {
        if (destroyed) return
        val cmds = runtime.handle(event)
        for (i in 0 until cmds.length()) {
            val cmd = cmds.optJSONObject(i) ?: continue
            when (cmd.optString("type")) {
                "http_report_actions" -> {
                    // A missing events array gives an empty batch, and entries that are not
                    // objects are skipped.
                    val events = cmd.optJSONArray("events") ?: JSONArray()
                    val batch = ArrayList<JSONObject>(events.length())
                    for (j in 0 until events.length()) {
                        batch += events.optJSONObject(j) ?: continue
                    }
                    try {
                        ioExecutor.execute {
                            if (destroyed) return@execute
                            // Any exception from reportActions counts as a failure. The result
                            // goes back through dispatch so that the runtime sees it on the actor
                            // thread.
                            val ok = runCatching { roomApi.reportActions(batch); true }.getOrDefault(false)
                            dispatch(JSONObject().put("type", "flush_result").put("ok", ok))
                        }
                    } catch (_: RejectedExecutionException) {
                    }
                }
                "schedule_flush" -> {
                    // A missing delay means 0, and schedule clamps negative values to 0.
                    val delayMs = cmd.optLong("delay_ms", 0L)
                    schedule(delayMs)
                }
                "cancel_flush" -> {
                    // Clearing the flag lets the next schedule_flush post a new timer.
                    flushPosted = false
                    flushFuture?.cancel(false)
                    flushFuture = null
                }
            }
        }
    }

    private fun schedule(delayMs: Long) {
        // While a timer is pending, later requests are ignored, so a shorter delay does not move
        // it earlier.
        if (destroyed || flushPosted) return
        flushPosted = true
        try {
            // The task already runs on the actor, so it calls dispatchOnActor directly instead of
            // going back through dispatch.
            flushFuture = actor.schedule({
                flushPosted = false
                if (destroyed) return@schedule
                dispatchOnActor(JSONObject().put("type", "timer"))
            }, delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // Reset so that a later schedule_flush can try again.
            flushPosted = false
        }
    }
}
