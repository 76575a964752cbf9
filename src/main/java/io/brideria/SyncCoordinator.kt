/*
 * Drives a SyncRuntime that takes JSON events and returns JSON commands, and carries out those
 * commands on Android threads. Inputs from the editor, IM and timers become events for
 * syncRuntime.handle. executeRuntimeCommands then makes room API calls on ioExecutor, writes the
 * outbox and checkpoint stores, sends bridge messages through sendJson, sends IM, sets looper
 * timers and emits host events. HTTP results are posted back to the coordination looper as
 * http_result events. Live-stroke ticks and prunes run on their own clock thread under
 * liveStrokePruneLock, and courseware refreshes fan out on a four-thread pool.
 */
package io.brideria

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import io.brideria.BrideRiaConstants.LogLevel
import io.brideria.BrideRiaConstants.WarningCode.BRIDERIA_WARNING_ASSET_LOAD_FAILED
import io.brideria.BrideRiaConstants.WarningCode.BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED
import io.brideria.BrideRiaConstants.WarningCode.BRIDERIA_WARNING_SYNC_OUTBOX_WRITE_FAILED
import io.brideria.bridge.LiveStrokeEnvelopePayload
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.RoomBootstrapProtocolPayload
import io.brideria.bridge.SyncEnvelopePayload
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Default live-stroke budget sent in the configure event when liveStrokeBudgetQps is null.
 */
private const val LIVE_STROKE_BUDGET_QPS = 8
/**
 * Default single-shot maximum in milliseconds, sent when liveStrokeSingleShotMaxMs is null.
 */
private const val LIVE_STROKE_SINGLE_SHOT_MAX_MS = 1500L

/**
 * Coordinates the sync runtime with the editor bridge, the room API and local persistence.
 */
class SyncCoordinator internal constructor(
    private val roomId: String,
    private val clientId: String,
    private val emitEvent: (String, Array<Any?>) -> Unit,
    private val warn: (Int, String) -> Unit,
    private val sendJson: (String) -> Unit,
    private val roomApi: RoomApiClient?,
    private val imTransport: BrideRiaImTransport?,
    dataSyncEnable: Boolean,
    syncFps: Int,
    private val checkpointUploadEnable: Boolean = true,
    private val liveStrokeEnable: Boolean = true,
    private val liveStrokeBudgetQps: Int? = null,
    private val liveStrokeSingleShotMaxMs: Long? = null,
    appContext: Context? = null,
    private val exportWorkspace: (() -> JSONObject?)? = null,
    private val importWorkspace: ((JSONObject) -> Unit)? = null,
    private val log: OperationLogger? = null,
    private val prefetchCoursewarePage: ((String, String) -> Unit)? = null,
) {
    /**
     * Mutable copy of the constructor flag, updated by isDataSyncEnable. onLocalSyncOut and
     * onLocalLiveStrokeOut drop their input while it is false.
     */
    private var dataSyncEnable: Boolean = dataSyncEnable
    /**
     * Clamped through clampSyncFps both here and in setSyncFps.
     */
    private var syncFps: Int = clampSyncFps(syncFps)

    /**
     * Wall-clock milliseconds written by completeHistorySync; stays 0 until history first
     * completes.
     */
    private var syncTime: Long = 0L
    /**
     * Refreshed from syncRuntime.historyLoaded() at the end of every command batch, and also set
     * by completeHistorySync and set_draw_gate.
     */
    private var historyLoaded: Boolean = false
    /**
     * Blocks reentry into loadInitialHistory; its finally block resets the flag whether the load
     * succeeds or throws.
     */
    private var reloadInProgress: Boolean = false
    /**
     * Local copy of the runtime's last known server sequence. It is refreshed after every command
     * batch and raised by local checkpoints and bootstrap seeding. It is also the fallback
     * last_known_seq for sync_reload requests.
     */
    private var lastKnownServerSeq: Long = 0
    /**
     * Highest checkpoint sequence seen in any bootstrap; seedServerSeq only ever raises it,
     * through maxOf.
     */
    private var serverCheckpointSeq: Long = 0

    /** Envelopes awaiting ack, keyed by op id, in insertion order. */
    private val pendingAck = LinkedHashMap<String, JSONObject>()

    /**
     * Dedicated looper thread. Timers, HTTP results and several public entry points are posted
     * here, and tasks on one looper run one after another.
     */
    private val coordinationThread = HandlerThread("brideria-sync-coordinator").also { it.start() }
    private val coordinationHandler = Handler(coordinationThread.looper)
    /**
     * Single background thread for blocking room API calls, board prefetch delays and the local
     * load in syncAndReload. destroy shuts it down without interrupting, so queued work still
     * runs.
     */
    private val ioExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Four-thread pool for courseware asset refreshes. The batch loop and the per-file tasks share
     * it, so a running batch loop holds one of the four threads while it waits on join.
     */
    private val coursewareRefreshExecutor = Executors.newFixedThreadPool(4)
    /**
     * Bumped by cancelBoardPrefetch. A scheduled prefetch compares this value with the one it
     * captured and does nothing if it changed.
     */
    private val prefetchGeneration = AtomicLong(0L)
    /**
     * State of the courseware file chosen as visible at bootstrap: its id, page index and
     * prefetched first-page URL. The timeout below applies to every courseware refresh request,
     * not only the visible file's.
     */
    private var visibleCoursewareFileId: String? = null
    private var visibleCoursewarePageIndex = 0
    private var prefetchedCoursewareUrl: String? = null
    private var visibleRefreshTimeoutMs: Long = COURSEWARE_REFRESH_HTTP_TIMEOUT_MS
    /**
     * Futures from executeBoardPrefetch; cancelBoardPrefetch cancels and clears them together.
     */
    private val prefetchTasks = mutableListOf<Future<*>>()
    /**
     * Pending courseware refresh runnables by file id, so rescheduling a file replaces its earlier
     * timer.
     */
    private val coursewareRefreshTimers = mutableMapOf<String, Runnable>()
    /**
     * Pending runtime timers by kind. There is at most one per kind, because scheduleRuntimeTimer
     * cancels the old one first.
     */
    private val runtimeTimers = mutableMapOf<String, Runnable>()

    /**
     * Guards the ticker and prune futures and the prune generation. It also serializes runtime
     * calls from executeLiveRuntimeEvent, which run on caller threads, with prune tasks, which run
     * on the live-stroke clock.
     */
    private val liveStrokePruneLock = Any()
    /**
     * Incremented on every prune schedule or cancel. A prune task acts only if the generation it
     * captured is still current.
     */
    private var liveStrokePruneGeneration: Long = 0L

    /**
     * Daemon thread, so it does not hold up JVM exit. destroy stops it with shutdownNow.
     */
    private val liveStrokeClock =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "brideria-live-stroke-clock").apply { isDaemon = true }
        }
    private var liveStrokePruneFuture: ScheduledFuture<*>? = null
    private var liveStrokeTickerFuture: ScheduledFuture<*>? = null
    /**
     * Both stores exist only when a room API is given. With roomApi null, every store call below
     * is skipped through the safe calls, though pendingAck is still updated.
     */
    private val outbox = if (roomApi != null) createSyncOutboxStore(appContext) else null
    private val checkpointStore =
        if (roomApi != null) createWorkspaceCheckpointStore(appContext) else null
    /**
     * Set once the stored outbox has been read into pendingAck, so later loads do not read it
     * again.
     */
    private var outboxHydrated = false
    /**
     * Limits the outbox write warning to one per coordinator.
     */
    private var outboxWriteWarned = false
    /**
     * Sequence of the last saved checkpoint, taken from persist_checkpoint or from the stored
     * record.
     */
    private var localCheckpointSeq: Long = 0
    private val syncRuntime: SyncRuntime = SyncRuntime.create()

    /**
     * Volatile because the IO, clock and refresh threads read it while destroy sets it on the
     * coordination thread.
     */
    @Volatile
    private var destroyed = false

    /**
     * True only while destroy runs the runtime's destroy batch, which makes
     * request_workspace_export run inline instead of posting.
     */
    @Volatile
    private var tearingDown = false

    /**
     * Setting this tells the runtime under the live-stroke lock, then tells the bridge whether
     * collaboration is on.
     */
    var isDataSyncEnable: Boolean
        get() = dataSyncEnable
        set(value) {
            dataSyncEnable = value
            executeLiveRuntimeEvent(
                JSONObject().put("type", "set_data_sync_enable").put("enable", value),
            )
            sendCollaborationEnabled(value)
        }

    /**
     * With no argument it sends the current flag, so it can resend the state at any time.
     */
    fun sendCollaborationEnabled(enable: Boolean = dataSyncEnable) {
        sendJson(
            PlatformEvents.withType("set_collaboration_enabled") {
                put("enabled", enable)
            },
        )
    }

    /**
     * Configures the runtime before any other event reaches it. It sits after the store and
     * runtime fields because Kotlin runs initializers in declaration order, and those fields must
     * exist first. Null live-stroke limits fall back to the file-level defaults, and the presence
     * of either store is reported as local_persistence_enabled.
     */
    init {
        executeRuntimeCommands(
            syncRuntime.handle(
                JSONObject()
                    .put("type", "configure")
                    .put(
                        "config",
                        JSONObject()
                            .put("room_id", this.roomId)
                            .put("client_id", this.clientId)
                            .put("data_sync_enable", dataSyncEnable)
                            .put("checkpoint_upload_enable", checkpointUploadEnable)
                            .put("has_room_api", roomApi != null)
                            .put(
                                "local_persistence_enabled",
                                outbox != null || checkpointStore != null,
                            )
                            .put("sync_fps", syncFps)
                            .put("live_stroke_enable", liveStrokeEnable)
                            .put("live_stroke_budget_qps", liveStrokeBudgetQps ?: LIVE_STROKE_BUDGET_QPS)
                            .put("live_stroke_single_shot_max_ms", liveStrokeSingleShotMaxMs ?: LIVE_STROKE_SINGLE_SHOT_MAX_MS),
                    ),
            ),
        )
    }

    fun setSyncFps(fps: Int) {
        syncFps = clampSyncFps(fps)
    }

    /** Last completed history sync timestamp (ms). */
    fun getSyncTime(): Long = syncTime

    /**
     * Counts the envelopes in pendingAck, including ones loaded back from the outbox.
     */
    fun getPendingSyncOpsCount(): Int = pendingAck.size

    /**
     * Clears nothing directly. Any clearing comes from the commands the runtime returns, which
     * executeRuntimeCommands carries out.
     */
    fun clearLocalSyncOutbox() {
        executeRuntimeCommands(
            syncRuntime.handle(JSONObject().put("type", "clear_local_persistence")),
        )
    }

    /**
     * Only forwards a resume_ops_flush event; any follow-up work arrives as the returned commands.
     */
    fun onCredentialsUpdated() {
        executeRuntimeCommands(
            syncRuntime.handle(JSONObject().put("type", "resume_ops_flush")),
        )
    }

    /**
     * Queues a locally produced sync envelope; envelopes without an op id are ignored.
     */
    fun onLocalSyncOut(json: String) {
        // Input arriving while data sync is off is dropped, not queued for later.
        if (!dataSyncEnable) return

        // Malformed JSON is dropped without a warning, unlike invalid inbound data.
        val envelope = try {
            JSONObject(json)
        } catch (_: Throwable) {
            null
        } ?: return

        val opId = envelope.optString("op_id")
        // The op id is the key for acks and for pendingAck, so an envelope without one cannot be
        // tracked.
        if (opId.isEmpty()) {
            return
        }

        executeRuntimeCommands(
            syncRuntime.handle(
                JSONObject().put("type", "local_sync_out").put("envelope", envelope),
            ),
        )

        // op_type is logged as null when the envelope has no op object.
        log?.action(
            "sync.outbox.enqueue",
            "ok",
            "ok",
            detail = mapOf(
                "op_id" to opId,
                "seq" to envelope.optLong("seq"),
                "op_type" to envelope.optJSONObject("op")?.optString("type"),
            ),
        )
    }

    /**
     * Live strokes need no op id and are not logged; the envelope goes to the runtime unchanged.
     */
    fun onLocalLiveStrokeOut(json: String) {
        if (!dataSyncEnable) return
        val envelope = try {
            JSONObject(json)
        } catch (_: Throwable) {
            null
        } ?: return
        executeRuntimeCommands(
            syncRuntime.handle(JSONObject().put("type", "local_live_stroke_out").put("envelope", envelope)),
        )
    }

    /** Inbound sync data sent by remote clients. */
    fun addSyncData(data: Any) {
        // Same path as handleInboundMessage: the payload is tried as a live stroke first, then as
        // a sync envelope.
        handleInboundMessage(data)
    }

    /** Acknowledges the op id carried by an ack envelope. */
    fun addAckData(data: Any) {
        // A parse failure warns and stops. A parsed envelope without op_id still reaches the
        // runtime, with an empty op id.
        val envelope = parseEnvelope(data)
        if (envelope == null) {
            warn(BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED, "addAckData: invalid payload")
            return
        }
        // Runs on the caller's thread, unlike ackByOpId, which posts to the coordination thread.
        executeRuntimeCommands(
            syncRuntime.handle(
                JSONObject().put("type", "ack_op").put("op_id", envelope.optString("op_id")),
            ),
        )
    }

    fun handleInboundMessage(data: Any) {
        // A payload that parses as a live stroke is fully handled there and never reaches the sync
        // envelope parser.
        if (handleInboundLiveStroke(data)) return
        val envelope = parseEnvelope(data)
        if (envelope == null) {
            warn(BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED, "inbound sync: invalid payload")
            log?.action("sync.inbound", "fail", "parse_failed", LogLevel.WARN)
            return
        }
        // Goes through the live-stroke lock, so it does not call the runtime while a prune task on
        // the clock thread is doing so.
        executeLiveRuntimeEvent(
            JSONObject().put("type", "inbound_im").put("envelope", envelope),
        )
        log?.action(
            "sync.inbound",
            "ok",
            "ok",
            detail = mapOf(
                "op_id" to envelope.optString("op_id"),
                "seq" to envelope.optLong("seq"),
            ),
        )
    }

    private fun handleInboundLiveStroke(data: Any): Boolean {
        // Returns false for anything LiveStrokeEnvelopePayload.parse rejects, so the caller then
        // tries it as a sync envelope. Accepted strokes are stamped with the receive time.
        val live = LiveStrokeEnvelopePayload.parse(data) ?: return false
        executeLiveRuntimeEvent(
            JSONObject()
                .put("type", "inbound_live_stroke")
                .put("envelope", live.raw)
                .put("now_ms", System.currentTimeMillis()),
        )
        return true
    }

    /**
     * The lock is held across the destroyed check and the runtime call, so a prune task cannot run
     * between them.
     */
    private fun executeLiveRuntimeEvent(event: JSONObject) {
        synchronized(liveStrokePruneLock) {
            if (destroyed) return
            executeRuntimeCommands(syncRuntime.handle(event))
        }
    }

    /**
     * Runs each command in array order. Entries that are not objects, or whose type is unknown,
     * are skipped, and a command missing a required field is skipped with continue. It runs on
     * whichever thread called it: the coordination looper, the live-stroke clock, the IO thread or
     * the caller's thread. After the batch, lastKnownServerSeq and historyLoaded are copied from
     * the runtime, so both match it once every batch ends.
     */
    private fun executeRuntimeCommands(commands: JSONArray) {
        // Does nothing once destroyed. The destroy batch itself still runs, because destroy sets
        // the flag only after that batch.
        if (destroyed) return
        for (index in 0 until commands.length()) {
            val command = commands.optJSONObject(index) ?: continue
            when (command.optString("type")) {
                "http" -> executeRuntimeHttp(command)
                "persist_outbox_ack" -> {
                    // Empty ids are filtered out, so they neither touch pendingAck nor reach the
                    // store.
                    val opIds = command.optJSONArray("op_ids") ?: JSONArray()
                    val ids = (0 until opIds.length()).mapNotNull { idx ->
                        opIds.optString(idx).takeIf { it.isNotEmpty() }
                    }
                    ids.forEach { pendingAck.remove(it) }
                    // The in-memory map is updated before the store, and the store update is
                    // skipped when there is no outbox.
                    outbox?.markAcked(ids)
                }
                "persist_local_flush" -> {
                    outbox?.flush()
                    checkpointStore?.flush()
                }
                "persist_local_clear" -> {
                    pendingAck.clear()
                    // Removes only the records for this room and client.
                    outbox?.clearRoom(roomId, clientId)
                    checkpointStore?.clear(roomId, clientId)
                }
                "persist_checkpoint" -> {
                    // A command without a workspace is skipped and leaves localCheckpointSeq
                    // unchanged.
                    val workspace = command.optJSONObject("workspace") ?: continue
                    localCheckpointSeq = command.optLong("local_checkpoint_seq")
                    checkpointStore?.save(
                        WorkspaceCheckpointRecord(
                            roomId = roomId,
                            clientId = clientId,
                            workspaceJson = workspace.toString(),
                            updatedAt = System.currentTimeMillis(),
                            localCheckpointSeq = localCheckpointSeq,
                        ),
                    )
                }
                "persist_outbox_append" -> {
                    val envelope = command.optJSONObject("envelope") ?: continue
                    // pendingAck is keyed by the command's op_id, not by a field read from the
                    // envelope.
                    val opId = command.optString("op_id")
                    if (opId.isEmpty()) continue
                    // pendingAck keeps the envelope even if the store write fails; persistToOutbox
                    // only warns.
                    pendingAck[opId] = envelope
                    persistToOutbox(envelope)
                }
                "persist_outbox_prune" -> {
                    outbox?.pruneAcked(roomId)
                }
                "im_send" -> {
                    // Without an IM transport, each envelope goes to the host as a DK_SYNCDATA
                    // event instead, converted to nested Maps and Lists.
                    val envelopes = command.optJSONArray("envelopes") ?: JSONArray()
                    for (envelopeIndex in 0 until envelopes.length()) {
                        val envelope = envelopes.optJSONObject(envelopeIndex) ?: continue
                        if (imTransport != null) {
                            imTransport.send(jsonObjectToMap(envelope))
                        } else {
                            emitEvent("DK_SYNCDATA", arrayOf(jsonObjectToMap(envelope)))
                        }
                    }
                }
                "im_send_live_stroke" -> {
                    val envelope = command.optJSONObject("envelope") ?: continue
                    if (imTransport != null) {
                        imTransport.send(jsonObjectToMap(envelope))
                    } else {
                        emitEvent("DK_SYNCDATA", arrayOf(jsonObjectToMap(envelope)))
                    }
                }
                "start_live_stroke_ticker" -> startLiveStrokeTicker()
                "stop_live_stroke_ticker" -> stopLiveStrokeTicker()
                "schedule_live_stroke_prune" ->
                    scheduleLiveStrokePrune(command.optLong("delay_ms"))
                "cancel_live_stroke_prune" -> cancelLiveStrokePrune()
                "bridge_apply_sync" -> {
                    val envelope = command.optJSONObject("envelope") ?: continue
                    sendJson(
                        PlatformEvents.withType("apply_sync") {
                            put("envelope", envelope)
                            // apply_sync is stamped with the time it is sent, while
                            // apply_live_stroke below keeps the runtime's now_ms.
                            put("now_ms", System.currentTimeMillis())
                        },
                    )
                }
                "bridge_apply_live_stroke" -> {
                    val envelope = command.optJSONObject("envelope") ?: continue
                    sendJson(
                        PlatformEvents.withType("apply_live_stroke") {
                            put("envelope", envelope)
                            put("now_ms", command.optLong("now_ms"))
                        },
                    )
                }
                "bridge_reject_sync" -> {
                    val opIds = command.optJSONArray("op_ids") ?: JSONArray()
                    sendJson(
                        PlatformEvents.withType("reject_sync") {
                            put("op_ids", opIds)
                        },
                    )
                }
                "bridge_live_stroke_prune" -> {
                    sendJson(
                        PlatformEvents.withType("prune_live_strokes") {
                            put("now_ms", command.optLong("now_ms"))
                        },
                    )
                }
                "bridge_refresh_courseware" -> {
                    // A file without a usable id or pages array produces no bridge message.
                    val file = command.optJSONObject("file") ?: continue
                    coursewareRefreshEvent(file)?.let { sendJson(it) }
                }
                "set_live_stroke_rate" -> {
                    sendJson(
                        PlatformEvents.withType("set_live_stroke_rate") {
                            put("interval_ms", command.optLong("interval_ms"))
                            put("single_shot_max_ms", command.optLong("single_shot_max_ms"))
                        },
                    )
                }
                "schedule_timer" ->
                    scheduleRuntimeTimer(command.optString("kind"), command.optLong("delay_ms"))
                "cancel_timer" -> cancelRuntimeTimer(command.optString("kind"))
                "schedule_board_prefetch" ->
                    executeBoardPrefetch(
                        command.optString("board_id"),
                        command.optLong("delay_ms"),
                    )
                "cancel_board_prefetch" -> cancelBoardPrefetch()
                "schedule_courseware_asset_refresh" ->
                    scheduleCoursewareAssetRefresh(
                        command.optString("file_id"),
                        command.optLong("delay_ms"),
                    )
                "request_workspace_export" -> {
                    // The export checks destroyed again when it runs, because a posted export may
                    // run after teardown.
                    val export: () -> Unit = {
                        if (!destroyed) {
                            exportWorkspace?.invoke()?.let { workspace ->
                                executeRuntimeCommands(
                                    syncRuntime.handle(
                                        JSONObject()
                                            .put("type", "workspace_export")
                                            .put("workspace", workspace),
                                    ),
                                )
                            }
                        }
                    }
                    // During teardown the handler is about to quit, so export synchronously.
                    if (tearingDown) {
                        export()
                    } else {
                        coordinationHandler.post(export)
                    }
                }
                "persist_local_load" -> {
                    // Order matters. Stored envelopes fill pendingAck first, the saved checkpoint
                    // may then raise lastKnownServerSeq, and only then is pendingAck replayed into
                    // the runtime.
                    hydrateOutbox()
                    loadLocalCheckpoint()
                    hydrateRuntimePending(syncRuntime)
                }
                "set_draw_gate" ->
                    historyLoaded = command.optBoolean("history_ready")
                "emit" -> {
                    val event = command.optString("event")
                    // Skipped while historyLoaded is true, because completeHistorySync already
                    // sent this event to the host.
                    if (event == "DK_HISTROYDATA_SYNCCOMPLETED" && historyLoaded) continue
                    // A missing payload is sent as an empty map.
                    val payload = command.optJSONObject("payload") ?: JSONObject()
                    emitEvent(event, arrayOf(jsonObjectToMap(payload)))
                }
                "warn" -> warn(BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED, command.optString("message"))
            }
        }
        // Copied after every batch, so commands run by later code see the runtime's current
        // values.
        lastKnownServerSeq = syncRuntime.lastKnownServerSeq()
        historyLoaded = syncRuntime.historyLoaded()
    }

    /**
     * Replaces any timer of the same kind. When it fires, it removes its own entry before feeding
     * the timer event back. A new timer of the same kind scheduled by the resulting commands is
     * therefore kept.
     */
    private fun scheduleRuntimeTimer(kind: String, delayMs: Long) {
        cancelRuntimeTimer(kind)
        val task = Runnable {
            runtimeTimers.remove(kind)
            executeRuntimeCommands(
                syncRuntime.handle(
                    JSONObject().put("type", "timer").put("kind", kind),
                ),
            )
        }
        runtimeTimers[kind] = task
        // Negative delays become 0, so the timer fires on the next looper pass.
        coordinationHandler.postDelayed(task, delayMs.coerceAtLeast(0L))
    }

    private fun cancelRuntimeTimer(kind: String) {
        runtimeTimers.remove(kind)?.let { coordinationHandler.removeCallbacks(it) }
    }

    /**
     * The network call runs on ioExecutor. For bootstrap and sync_reload, the full payload is
     * posted to the looper for bootstrap, and the runtime gets only a seed body with
     * checkpoint_seq and last_server_seq. Both are posted to the same looper, so bootstrap runs
     * before the runtime sees the http_result. Any throwable becomes an ok=false result, with the
     * status added for RoomApiHttpException. Unknown endpoints return without sending any result.
     */
    private fun executeRuntimeHttp(command: JSONObject) {
        // Without a room API the command is dropped, and the runtime receives no http_result.
        val api = roomApi ?: return
        val requestId = command.optLong("request_id")
        val endpoint = command.optString("endpoint")
        ioExecutor.execute {
            try {
                val body = when (endpoint) {
                    "bootstrap" -> {
                        val query = command.optJSONObject("query")
                        // A since_seq of 0 or less, or a missing query, is passed as null.
                        val since = query?.optLong("since_seq")?.takeIf { it > 0L }
                        val state = api.fetchRoomBootstrap(since)
                        coordinationHandler.post { bootstrap(state) }
                        bootstrapSeed(state)
                    }
                    "ops" -> {
                        val envelopes = jsonArrayToObjectList(
                            command.optJSONObject("body")?.optJSONArray("envelopes"),
                        )
                        api.reportOps(envelopes)
                    }
                    "sync_reload" -> {
                        val reloadBody = command.optJSONObject("body") ?: JSONObject()
                        // Fields missing from the body fall back to this coordinator's client id
                        // and to lastKnownServerSeq, which is read on the IO thread.
                        val clientId = reloadBody.optString("client_id", clientId)
                        val pendingOps = jsonArrayToObjectList(reloadBody.optJSONArray("pending_ops"))
                        val lastKnownSeq = reloadBody.optLong("last_known_seq", lastKnownServerSeq)
                        val state = api.syncReload(clientId, pendingOps, lastKnownSeq)
                        coordinationHandler.post { bootstrap(state) }
                        bootstrapSeed(state)
                    }
                    "checkpoints" -> {
                        val workspace =
                            command.optJSONObject("body")?.optJSONObject("workspace") ?: JSONObject()
                        api.createCheckpoint(workspace)
                        // The checkpoint response itself is not used; the body reports the
                        // runtime's current last known server sequence as checkpoint_seq.
                        JSONObject().put("checkpoint_seq", syncRuntime.lastKnownServerSeq())
                    }
                    else -> return@execute
                }
                coordinationHandler.post {
                    executeRuntimeCommands(
                        syncRuntime.handle(
                            JSONObject()
                                .put("type", "http_result")
                                .put("request_id", requestId)
                                .put("ok", true)
                                .put("body", body),
                        ),
                    )
                }
            } catch (error: Throwable) {
                coordinationHandler.post {
                    executeRuntimeCommands(
                        syncRuntime.handle(
                            JSONObject()
                                .put("type", "http_result")
                                .put("request_id", requestId)
                                .put("ok", false)
                                .put("error", error.message ?: "sync http failed")
                                .apply {
                                    (error as? RoomApiHttpException)?.let { put("status", it.status) }
                                },
                        ),
                    )
                }
            }
        }
    }

    /**
     * Example: checkpointSeq 10 with tail server_seq values 12 and 15 gives last_server_seq 15. An
     * empty tail, or tail values all at or below 10, gives 10. Tail items without server_seq count
     * as the checkpoint sequence.
     */
    private fun bootstrapSeed(state: RoomBootstrapPayload): JSONObject {
        val maxTail = state.tail.maxOfOrNull { it.optLong("server_seq", state.checkpointSeq) }
        val lastServerSeq = maxTail?.coerceAtLeast(state.checkpointSeq) ?: state.checkpointSeq
        return JSONObject()
            .put("checkpoint_seq", state.checkpointSeq)
            .put("last_server_seq", lastServerSeq)
    }

    /**
     * If a ticker is already running it is kept. Otherwise the bridge gets tick_live_strokes every
     * 16 ms, starting at once, sent from the clock thread rather than the looper.
     */
    private fun startLiveStrokeTicker() {
        synchronized(liveStrokePruneLock) {
            if (liveStrokeTickerFuture != null) return
            liveStrokeTickerFuture =
                liveStrokeClock.scheduleAtFixedRate(
                    {
                        sendJson(
                            PlatformEvents.withType("tick_live_strokes") {
                                put("now_ms", System.currentTimeMillis())
                            },
                        )
                    },
                    0L,
                    16L,
                    TimeUnit.MILLISECONDS,
                )
        }
    }

    private fun stopLiveStrokeTicker() {
        synchronized(liveStrokePruneLock) {
            // cancel(false) lets a tick that is already running finish.
            liveStrokeTickerFuture?.cancel(false)
            liveStrokeTickerFuture = null
        }
    }

    /**
     * Each call replaces the previous prune. The bumped generation also makes an older task that
     * has fired but is waiting for the lock return without acting.
     */
    private fun scheduleLiveStrokePrune(delayMs: Long) {
        synchronized(liveStrokePruneLock) {
            liveStrokePruneGeneration += 1
            val generation = liveStrokePruneGeneration
            liveStrokePruneFuture?.cancel(false)
            liveStrokePruneFuture =
                liveStrokeClock.schedule(
                    {
                        synchronized(liveStrokePruneLock) {
                            // A newer schedule or cancel supersedes this run.
                            if (generation != liveStrokePruneGeneration) return@schedule
                            // Cleared before the runtime call, so a prune scheduled by the
                            // returned commands is not wiped out afterwards.
                            liveStrokePruneFuture = null
                            // Runs on the clock thread while holding the lock. Java monitors are
                            // reentrant, so commands from here that schedule or cancel a prune do
                            // not block on it.
                            executeRuntimeCommands(
                                syncRuntime.handle(
                                    JSONObject()
                                        .put("type", "live_stroke_prune_due")
                                        .put("now_ms", System.currentTimeMillis()),
                                ),
                            )
                        }
                    },
                    delayMs.coerceAtLeast(0L),
                    TimeUnit.MILLISECONDS,
                )
        }
    }

    /**
     * Bumping the generation also stops a task that has fired but not yet taken the lock.
     */
    private fun cancelLiveStrokePrune() {
        synchronized(liveStrokePruneLock) {
            liveStrokePruneGeneration += 1
            liveStrokePruneFuture?.cancel(false)
            liveStrokePruneFuture = null
        }
    }

    /** Feeds engine effects to the runtime and reports the notable ones. */
    fun onEngineEffects(effects: JSONArray?) {
        // Null input is ignored. Otherwise the runtime sees all effects before any of them are
        // logged or warned about here.
        if (effects == null) return
        executeRuntimeCommands(
            syncRuntime.handle(
                JSONObject().put("type", "engine_effects").put("effects", effects),
            ),
        )

        for (index in 0 until effects.length()) {
            val effect = effects.optJSONObject(index) ?: continue
            // Only applied transactions, rejected commands and conflicts produce output here;
            // sync_gap, sync_rebased and sync_reload_required do nothing in this method.
            when (effect.optString("type")) {
                "room_transaction_applied" -> {
                    log?.action(
                        "room.transaction.apply",
                        "ok",
                        "ok",
                        detail = mapOf("transaction_id" to effect.optString("transaction_id")),
                    )
                }
                "sync_gap" -> Unit
                "sync_rebased" -> Unit
                "command_rejected" -> {
                    // Missing fields give the message "command rejected: not allowed".
                    warn(
                        5,
                        "${effect.optString("command", "command")} rejected: ${effect.optString("reason", "not allowed")}",
                    )
                }
                "sync_conflict" -> {
                    if (effect.has("server_seq")) {
                        warn(BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED,
                            "authoritative revision conflict: ${effect.optJSONArray("conflicting_element_ids")}",
                        )
                    } else {
                        warn(BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED,
                            "authoritative revision conflict: ${effect.optJSONArray("conflicting_element_ids")}",
                        )
                    }
                }
                "sync_reload_required" -> Unit
            }
        }
    }

    /** Acknowledges a sent op by its id. */
    fun ackByOpId(opId: String) {
        // Empty ids are dropped before posting. The ack and its log entry run later on the
        // coordination thread.
        if (opId.isEmpty()) return
        coordinationHandler.post {
            executeRuntimeCommands(
                syncRuntime.handle(JSONObject().put("type", "ack_op").put("op_id", opId)),
            )
            log?.action("sync.ops.ack", "ok", "ok", detail = mapOf("op_id" to opId))
        }
    }

    /** Replays a history payload on the coordination thread. */
    fun renderHistoryData(data: Any) {
        // Parsing and bootstrap run later on the coordination thread, so a bad payload warns there
        // and not at this call.
        coordinationHandler.post { applyHistoryPayload(data) }
    }

    /**
     * status is included only when given. The event goes through executeCoursewareRuntimeCommands,
     * which handles only courseware command types.
     */
    fun onCoursewareAssetFailed(fileId: String, url: String, reason: String, status: Int? = null) {
        val event = JSONObject()
            .put("type", "courseware_asset_failed")
            .put("file_id", fileId)
            .put("url", url)
            .put("reason", reason)
            .put("now_ms", System.currentTimeMillis())
            .apply { status?.let { put("status", it) } }
        coordinationHandler.post { executeCoursewareRuntimeCommands(syncRuntime.handle(event)) }
    }

    /**
     * Runs the courseware subset of runtime commands: refresh timers, load_courseware bridge
     * messages, asset-load warnings and courseware_assets HTTP calls. Other types, and other HTTP
     * endpoints, are ignored, and without a room API nothing runs at all. HTTP results come back
     * through this same method, not executeRuntimeCommands.
     */
    private fun executeCoursewareRuntimeCommands(commands: JSONArray) {
        val api = roomApi ?: return
        for (index in 0 until commands.length()) {
            val command = commands.optJSONObject(index) ?: continue
            when (command.optString("type")) {
                "schedule_courseware_asset_refresh" ->
                    scheduleCoursewareAssetRefresh(
                        command.optString("file_id"),
                        command.optLong("delay_ms"),
                    )
                "bridge_refresh_courseware" -> {
                    val file = command.optJSONObject("file") ?: continue
                    coursewareRefreshEvent(file)?.let { sendJson(it) }
                }
                "warn" -> warn(BRIDERIA_WARNING_ASSET_LOAD_FAILED, command.optString("message"))
                "http" -> {
                    if (command.optString("endpoint") != "courseware_assets") continue
                    val fileId = command.optJSONObject("query")?.optString("file_id").orEmpty()
                    val requestId = command.optLong("request_id")
                    if (fileId.isEmpty()) continue
                    ioExecutor.execute {
                        try {
                            // Uses the visible file's timeout for any file. The returned file's
                            // URLs are rewritten before the runtime sees the response.
                            val response = api.refreshCoursewareAssets(fileId, visibleRefreshTimeoutMs.toInt())
                            response.optJSONObject("file")?.let {
                                response.put("file", rewriteCoursewareFile(it))
                            }
                            coordinationHandler.post {
                                executeCoursewareRuntimeCommands(
                                    syncRuntime.handle(
                                        JSONObject()
                                            .put("type", "http_result")
                                            .put("request_id", requestId)
                                            .put("ok", true)
                                            .put("body", response),
                                    ),
                                )
                            }
                        } catch (error: Throwable) {
                            // The status is attached only for RoomApiHttpException; other errors
                            // carry just a message.
                            val status = (error as? RoomApiHttpException)?.status
                            coordinationHandler.post {
                                executeCoursewareRuntimeCommands(
                                    syncRuntime.handle(
                                        JSONObject()
                                            .put("type", "http_result")
                                            .put("request_id", requestId)
                                            .put("ok", false)
                                            .put("error", error.message ?: "courseware refresh failed")
                                            .apply { status?.let { put("status", it) } },
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a positive assetUrlExpiresIn is reported; a missing or zero TTL sends nothing. The
     * report is posted because callers run on the refresh pool.
     */
    private fun noteCoursewareAssetRefreshed(fileId: String, response: JSONObject) {
        val ttlSeconds = response.optLong("assetUrlExpiresIn", 0L).takeIf { it > 0L } ?: return
        coordinationHandler.post {
            executeCoursewareRuntimeCommands(
                syncRuntime.handle(
                    JSONObject()
                        .put("type", "courseware_asset_refreshed")
                        .put("file_id", fileId)
                        .put("expires_in_seconds", ttlSeconds),
                ),
            )
        }
    }

    /**
     * Empty ids are ignored. Any pending timer for the same file is removed first, so each file
     * has at most one. The task removes its own entry before calling the runtime, leaving room for
     * a reschedule.
     */
    private fun scheduleCoursewareAssetRefresh(fileId: String, delayMs: Long) {
        if (fileId.isEmpty()) return
        coursewareRefreshTimers.remove(fileId)?.let { coordinationHandler.removeCallbacks(it) }
        val task = Runnable {
            coursewareRefreshTimers.remove(fileId)
            executeCoursewareRuntimeCommands(
                syncRuntime.handle(
                    JSONObject()
                        .put("type", "courseware_asset_refresh_due")
                        .put("file_id", fileId)
                        .put("now_ms", System.currentTimeMillis()),
                ),
            )
        }
        coursewareRefreshTimers[fileId] = task
        coordinationHandler.postDelayed(task, delayMs.coerceAtLeast(0L))
    }

    /** Reloads local persistence, then asks the runtime to begin a reload. */
    fun syncAndReload() {
        // The local load runs on the IO thread. begin_reload is posted only after that load
        // returns, so the runtime handles it after whatever the load produced.
        ioExecutor.execute {
            executeRuntimeCommands(
                syncRuntime.handle(JSONObject().put("type", "load_local_persistence")),
            )
            coordinationHandler.post {
                executeRuntimeCommands(
                    syncRuntime.handle(JSONObject().put("type", "begin_reload")),
                )
            }
        }
    }

    /**
     * Runs on the caller's thread, including the bootstrap HTTP call. Returns false if a load is
     * already running or the load threw. Returns true after either a server bootstrap or a
     * local-only completion.
     */
    fun loadInitialHistory(): Boolean {
        if (reloadInProgress) {
            return false
        }
        reloadInProgress = true
        log?.action("sync.history.load", "start")
        try {
            executeRuntimeCommands(
                syncRuntime.handle(JSONObject().put("type", "load_local_persistence")),
            )
            // Null means no room API, no http command from the runtime, or an endpoint other than
            // bootstrap or sync_reload. History then completes locally.
            val bootstrap = fetchBootstrapForJoin()
            if (bootstrap != null) {
                bootstrap(bootstrap)
                log?.action(
                    "sync.history.load",
                    "ok",
                    "ok",
                    detail = mapOf(
                        "checkpoint_seq" to bootstrap.checkpointSeq,
                        "tail" to bootstrap.tail.size,
                        "has_workspace" to (bootstrap.workspace != null),
                    ),
                )
            } else {
                completeHistorySync(System.currentTimeMillis())
                log?.action("sync.history.load", "ok", "ok", detail = mapOf("mode" to "local_only"))
            }
            return true
        } catch (err: Exception) {
            // Exceptions rethrown by executeRuntimeFetch, after the runtime has been told, end up
            // here as a warning and a false result.
            warn(BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED, "initial history load failed: ${err.message}")
            log?.action(
                "sync.history.load",
                "fail",
                "error",
                LogLevel.WARN,
                mapOf("message" to (err.message ?: "")),
            )
            return false
        } finally {
            reloadInProgress = false
        }
    }

    /**
     * Board prefetches and courseware timers are cancelled on the calling thread at once. The rest
     * runs as a task posted to the coordination thread, after anything already queued. A second
     * destroy that reaches the looper finds destroyed set and only invokes its callback.
     */
    fun destroy(onComplete: (() -> Unit)? = null) {
        cancelBoardPrefetch()
        coursewareRefreshTimers.values.forEach(coordinationHandler::removeCallbacks)
        coursewareRefreshTimers.clear()
        coordinationHandler.post {
            if (destroyed) {
                onComplete?.invoke()
                return@post
            }
            // A posted export would run after destroyed is set below and would skip itself.
            // tearingDown makes it run inline during this batch instead.
            tearingDown = true
            executeRuntimeCommands(syncRuntime.handle(JSONObject().put("type", "destroy")))
            // Set only after the destroy batch, so the commands in that batch still run.
            destroyed = true
            tearingDown = false
            cancelLiveStrokePrune()
            stopLiveStrokeTicker()
            // shutdownNow stops the clock thread and drops queued ticks or prunes, after the
            // futures have been cancelled above.
            liveStrokeClock.shutdownNow()
            syncRuntime.destroy()
            // Only shutdown, so HTTP work already queued on the IO thread still runs.
            ioExecutor.shutdown()
            coursewareRefreshExecutor.shutdownNow()
            // The callback runs before the looper is told to quit.
            onComplete?.invoke()
            coordinationThread.quitSafely()
        }
    }

    /**
     * Any missing piece ends the load quietly: store, import callback, saved record or valid JSON.
     * The workspace is imported first. Its checkpoint_seq can then raise lastKnownServerSeq but
     * never lower it: 40 against 25 gives 40, while 10 against 25 keeps 25.
     */
    private fun loadLocalCheckpoint() {
        val store = checkpointStore ?: return
        val importFn = importWorkspace ?: return
        val saved = store.load(roomId, clientId) ?: return
        val workspace = try {
            JSONObject(saved.workspaceJson)
        } catch (_: Throwable) {
            null
        } ?: return
        importFn(workspace)
        localCheckpointSeq = saved.localCheckpointSeq
        val checkpointSeq = workspace.optLong("checkpoint_seq", 0)
        if (checkpointSeq > lastKnownServerSeq) {
            lastKnownServerSeq = checkpointSeq
        }
    }

    /**
     * Runs once per coordinator, and records whose JSON does not parse are skipped.
     */
    private fun hydrateOutbox() {
        val store = outbox ?: return
        if (outboxHydrated) return
        for (record in store.listPending(roomId, clientId)) {
            val envelope = try {
                JSONObject(record.envelopeJson)
            } catch (_: Throwable) {
                continue
            }
            // A stored envelope overwrites any in-memory entry with the same op id.
            pendingAck[record.opId] = envelope
        }
        outboxHydrated = true
    }

    /**
     * Store failures are caught and warned about at most once, so sync continues with the envelope
     * held only in memory.
     */
    private fun persistToOutbox(envelope: JSONObject) {
        val store = outbox ?: return
        try {
            store.append(buildOutboxRecord(roomId, clientId, envelope))
        } catch (err: Throwable) {
            warnOutboxWrite(err)
        }
    }

    private fun warnOutboxWrite(err: Throwable) {
        if (outboxWriteWarned) return
        outboxWriteWarned = true
        warn(BRIDERIA_WARNING_SYNC_OUTBOX_WRITE_FAILED, "sync outbox write failed: ${err.message}")
    }

    /**
     * Replays pendingAck into the runtime and seeds any known server sequence. It then starts a
     * join and runs the HTTP call that results synchronously.
     */
    private fun fetchBootstrapForJoin(): RoomBootstrapPayload? {
        hydrateRuntimePending(syncRuntime)
        // Only a positive sequence is seeded.
        if (lastKnownServerSeq > 0L) {
            syncRuntime.handle(
                JSONObject()
                    .put("type", "seed_local_checkpoint_seq")
                    .put("checkpoint_seq", lastKnownServerSeq),
            )
        }
        return executeRuntimeFetch(
            syncRuntime,
            syncRuntime.handle(JSONObject().put("type", "begin_join")),
        )
    }

    /**
     * Sends every pendingAck entry as an op_id and envelope pair, in the order the entries were
     * queued.
     */
    private fun hydrateRuntimePending(rt: SyncRuntime) {
        val records = JSONArray()
        pendingAck.forEach { (opId, envelope) ->
            records.put(JSONObject().put("op_id", opId).put("envelope", envelope))
        }
        rt.handle(JSONObject().put("type", "hydrate_outbox").put("records", records))
    }

    /** Runs the first http command synchronously and returns its bootstrap payload. */
    private fun executeRuntimeFetch(rt: SyncRuntime, cmds: JSONArray): RoomBootstrapPayload? {
        val api = roomApi ?: return null
        for (i in 0 until cmds.length()) {
            val cmd = cmds.optJSONObject(i) ?: continue
            // Non-http commands in the batch are skipped, not executed.
            if (cmd.optString("type") != "http") continue
            val requestId = cmd.optLong("request_id")
            val endpoint = cmd.optString("endpoint")
            // Only the first http command runs, because this return leaves the loop.
            return try {
                val body = when (endpoint) {
                    "sync_reload" -> {
                        val reloadBody = cmd.optJSONObject("body") ?: JSONObject()
                        val reloadClientId = reloadBody.optString("client_id", clientId)
                        val reloadPending = jsonArrayToObjectList(reloadBody.optJSONArray("pending_ops"))
                        val reloadSeq = reloadBody.optLong("last_known_seq", lastKnownServerSeq)
                        api.syncReload(reloadClientId, reloadPending, reloadSeq)
                    }
                    "bootstrap" -> {
                        val query = cmd.optJSONObject("query")
                        val since = query?.optLong("since_seq")?.takeIf { it > 0L }
                        api.fetchRoomBootstrap(since)
                    }
                    else -> null
                }
                if (body != null) {
                    // maxSeq starts at the checkpoint. Tail items without server_seq count as -1
                    // and cannot raise it. Example: checkpoint 7 with tail values 5 and 9 gives 9.
                    var maxSeq = body.checkpointSeq
                    body.tail.forEach { item ->
                        val seq = item.optLong("server_seq", -1L)
                        if (seq > maxSeq) maxSeq = seq
                    }
                    rt.handle(
                        JSONObject()
                            .put("type", "http_result")
                            .put("request_id", requestId)
                            .put("ok", true)
                            .put(
                                "body",
                                JSONObject()
                                    .put("checkpoint_seq", body.checkpointSeq)
                                    .put("last_server_seq", maxSeq),
                            ),
                    )
                    // Refreshed here because this path calls the runtime directly, not through
                    // executeRuntimeCommands.
                    lastKnownServerSeq = rt.lastKnownServerSeq()
                }
                body
            } catch (err: Exception) {
                rt.handle(
                    JSONObject()
                        .put("type", "http_result")
                        .put("request_id", requestId)
                        .put("ok", false)
                        .put("error", err.message ?: "http failed"),
                )
                // The runtime learns of the failure before the exception reaches
                // loadInitialHistory.
                throw err
            }
        }
        return null
    }

    /**
     * Entries that are not objects are skipped, and a null array gives an empty list.
     */
    private fun jsonArrayToObjectList(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        val out = ArrayList<JSONObject>(arr.length())
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { out.add(it) }
        }
        return out
    }

    /**
     * A JSONObject must hold both checkpoint_seq and tail to count as a bootstrap. A Map is parsed
     * as a bootstrap and throws if it is invalid. A JSONArray or List is treated as a tail with no
     * workspace and checkpoint 0, and entries that fail envelope parsing are dropped.
     */
    private fun applyHistoryPayload(data: Any) {
        when (data) {
            is JSONObject -> {
                if (data.has("checkpoint_seq") && data.has("tail")) {
                    bootstrap(jsonToBootstrap(data))
                    return
                }
                warn(BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED, "renderHistoryData: expected RoomBootstrap")
            }
            is Map<*, *> -> {
                bootstrap(mapToBootstrap(data))
            }
            is JSONArray -> {
                val tail = mutableListOf<JSONObject>()
                for (i in 0 until data.length()) {
                    parseEnvelope(data.get(i))?.let(tail::add)
                }
                bootstrap(RoomBootstrapPayload(null, 0L, tail))
            }
            is List<*> -> {
                val tail = data.mapNotNull { parseEnvelope(it!!) }
                bootstrap(RoomBootstrapPayload(null, 0L, tail))
            }
            else -> {
                warn(BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED, "renderHistoryData: unsupported payload")
            }
        }
    }

    /**
     * Runs in this order. URLs are rewritten and the refresh plan is made. The bridge gets
     * bootstrap_room with the rewritten state. Background refreshes start. Then come sequence
     * seeding, history completion and finally a board prefetch plan from the runtime. It runs on
     * the coordination thread, or on the caller's thread when called from loadInitialHistory.
     */
    private fun bootstrap(state: RoomBootstrapPayload) {
        val (safeState, deferredRefreshBatches) = refreshBootstrapCoursewareAssets(state)
        log?.action(
            "room.bootstrap",
            "start",
            detail = mapOf(
                "checkpoint_seq" to safeState.checkpointSeq,
                "tail" to safeState.tail.size,
                "has_workspace" to (safeState.workspace != null),
            ),
        )
        sendJson(
            PlatformEvents.withType("bootstrap_room") {
                // A missing workspace goes to the bridge as JSON null, while the prefetch plan
                // below gets an empty object instead.
                put("workspace", safeState.workspace ?: JSONObject.NULL)
                put("checkpoint_seq", safeState.checkpointSeq)
                put("tail", JSONArray(safeState.tail))
            },
        )
        refreshCoursewareAssetsInBackground(deferredRefreshBatches)
        seedServerSeq(safeState)
        completeHistorySync(System.currentTimeMillis())
        log?.action(
            "room.bootstrap",
            "ok",
            "ok",
            detail = mapOf(
                "checkpoint_seq" to safeState.checkpointSeq,
                "tail" to safeState.tail.size,
            ),
        )
        executeRuntimeCommands(
            syncRuntime.handle(
                JSONObject()
                    .put("type", "plan_board_prefetch")
                    .put("workspace", safeState.workspace ?: JSONObject()),
            ),
        )
    }

    private fun refreshBootstrapCoursewareAssets(
        state: RoomBootstrapPayload,
    ): Pair<RoomBootstrapPayload, List<List<String>>> {
        // Rewrites courseware content URLs against the API's base URL and room, then parses the
        // result again. It falls back to the unrewritten state if that parse fails. The plan is
        // still built from the rewritten JSON either way.
        var bootstrap = bootstrapJson(state)
        val resolvedState = roomApi?.let { api ->
            bootstrap = SyncPolicy.rewriteCoursewareContentUrls(
                bootstrap,
                api.collaborationBaseUrl(),
                api.roomId(),
            )
            try {
                jsonToBootstrap(bootstrap)
            } catch (_: Throwable) {
                state
            }
        } ?: state
        // If planning fails, the state is returned with no refresh batches, and no prefetch or
        // visible-file update happens.
        val plan = try {
            SyncPolicy.planCoursewareAssetRefresh(bootstrap)
        } catch (_: Throwable) {
            return resolvedState to emptyList()
        }

        if (plan.prefetchFirstPage) {
            plan.firstPage?.let { prefetchFirstPage(it.url, it.format) }
        }

        // The visible file is refreshed first, ahead of the deferred batches.
        val deferredBatches = plan.deferredBatches.toMutableList()
        // Only the first blocking file counts as visible, and it becomes a one-file batch at the
        // front. Example: deferred [[b, c]] with blocking [a] becomes [[a], [b, c]].
        val activeFileId = plan.blockingFileIds.firstOrNull()
        if (activeFileId != null && roomApi != null) {
            visibleCoursewareFileId = activeFileId
            visibleCoursewarePageIndex = plan.firstPage?.pageIndex ?: 0
            prefetchedCoursewareUrl = plan.firstPage?.url
            // A plan timeout of 0 or less keeps the default.
            visibleRefreshTimeoutMs = plan.httpTimeoutMs.takeIf { it > 0 } ?: COURSEWARE_REFRESH_HTTP_TIMEOUT_MS
            deferredBatches.add(0, listOf(activeFileId))
        }
        return resolvedState to deferredBatches
    }

    private fun rewriteCoursewareFile(file: JSONObject): JSONObject {
        // Without a room API the file is returned unchanged.
        val api = roomApi ?: return file
        return SyncPolicy.rewriteCoursewareFileContentUrls(
            file,
            api.collaborationBaseUrl(),
            api.roomId(),
        )
    }

    /**
     * Blank URLs are ignored, and nothing happens when no prefetch callback was given.
     */
    private fun prefetchFirstPage(url: String, format: String) {
        if (url.isBlank()) return
        prefetchCoursewarePage?.invoke(url, format)
    }

    /**
     * Runs the batches one after another on the refresh pool. The files in a batch refresh in
     * parallel, and the next batch starts only after the whole batch has finished. Each file task
     * catches its own errors, so one failure does not stop its batch.
     */
    private fun refreshCoursewareAssetsInBackground(batches: List<List<String>>) {
        val api = roomApi ?: return
        coursewareRefreshExecutor.execute {
            for (batch in batches) {
                batch.map { fileId ->
                    CompletableFuture.runAsync(
                        {
                            val startedAt = System.nanoTime()
                            try {
                                val response = api.refreshCoursewareAssets(fileId, visibleRefreshTimeoutMs.toInt())
                                val file = response.optJSONObject("file")?.let(::rewriteCoursewareFile)
                                // A response without a usable file, or for a different file id, is
                                // logged as invalid_payload and dropped.
                                if (file == null || coursewareFileId(file) != fileId) {
                                    logCoursewareRefresh(fileId, startedAt, "invalid_payload", blocking = false)
                                    return@runAsync
                                }
                                // The TTL note and the load_courseware message are posted to the
                                // coordination thread, because this runs on the pool.
                                noteCoursewareAssetRefreshed(fileId, response)
                                // Only the visible file's page is prefetched again after a
                                // refresh.
                                if (fileId == visibleCoursewareFileId) {
                                    prefetchRefreshedVisiblePage(file)
                                }
                                coursewareRefreshEvent(file)?.let { event ->
                                    coordinationHandler.post { sendJson(event) }
                                    logCoursewareRefresh(
                                        fileId,
                                        startedAt,
                                        "background_updated",
                                        blocking = false,
                                    )
                                }
                            } catch (err: Throwable) {
                                logCoursewareRefresh(
                                    fileId,
                                    startedAt,
                                    "background_fallback",
                                    blocking = false,
                                    message = err.message,
                                )
                                // The runtime gets the same courseware_asset_refresh_due event
                                // that a refresh timer sends, for this file and the current time.
                                coordinationHandler.post {
                                    executeCoursewareRuntimeCommands(
                                        syncRuntime.handle(
                                            JSONObject()
                                                .put("type", "courseware_asset_refresh_due")
                                                .put("file_id", fileId)
                                                .put("now_ms", System.currentTimeMillis()),
                                        ),
                                    )
                                }
                            }
                        },
                        coursewareRefreshExecutor,
                    )
                }.also { CompletableFuture.allOf(*it.toTypedArray()).join() }
            }
        }
    }

    /**
     * Same shape the bridge gets in bootstrap_room; it feeds URL rewriting and refresh planning.
     */
    private fun bootstrapJson(state: RoomBootstrapPayload): JSONObject =
        JSONObject()
            .put("workspace", state.workspace ?: JSONObject.NULL)
            .put("checkpoint_seq", state.checkpointSeq)
            .put("tail", JSONArray(state.tail))

    /**
     * Returns the serialized load_courseware message, or null when the file has no id or no pages
     * array. render_mode defaults to static_image and source_type to image. A missing webview_url
     * or title is sent as JSON null.
     */
    private fun coursewareRefreshEvent(file: JSONObject): String? {
        val id = coursewareFileId(file) ?: return null
        val renderMode = file.optString("render_mode").ifEmpty { "static_image" }
        val sourceType = file.optString("source_type").ifEmpty { "image" }
        val pages = normalizedCoursewarePages(file) ?: return null

        return PlatformEvents.withType("load_courseware") {
            put("resource_id", id)
            put("render_mode", renderMode)
            put("source_type", sourceType)
            put("webview_url", file.opt("webview_url") ?: JSONObject.NULL)
            put("pages", pages)
            put("title", file.opt("title") ?: JSONObject.NULL)
        }
    }

    private fun prefetchRefreshedVisiblePage(file: JSONObject) {
        val pages = normalizedCoursewarePages(file) ?: return
        if (pages.length() == 0) return
        // Clamps the remembered page index into range; for example, index 5 with 3 pages uses page
        // 2.
        val pageIndex = visibleCoursewarePageIndex.coerceIn(0, pages.length() - 1)
        val page = pages.optJSONObject(pageIndex) ?: return
        val url = coursewarePageUrl(page)
        if (url.isEmpty()) return
        prefetchedCoursewareUrl = url
        prefetchFirstPage(url, page.optString("format"))
    }

    /**
     * Accepts file_id or fileId. An id alone, without a pages array, does not count.
     */
    private fun coursewareFileId(file: JSONObject?): String? {
        if (file == null) return null
        val id = file.optString("file_id").ifEmpty { file.optString("fileId") }
        return if (id.isNotEmpty() && file.optJSONArray("pages") != null) id else null
    }

    /**
     * Both values are trimmed, and src is used only when url is blank.
     */
    private fun coursewarePageUrl(page: JSONObject): String =
        page.optString("url").trim().ifEmpty { page.optString("src").trim() }

    /** Fills each page's missing "url" from its "src", in place. */
    private fun normalizedCoursewarePages(file: JSONObject): JSONArray? {
        val pages = file.optJSONArray("pages") ?: return null
        for (index in 0 until pages.length()) {
            val page = pages.optJSONObject(index) ?: continue
            if (page.optString("url").trim().isEmpty()) {
                val src = page.optString("src").trim()
                if (src.isNotEmpty()) {
                    // This writes into the caller's file object, so later reads of that file see
                    // the filled URLs.
                    page.put("url", src)
                }
            }
        }
        return pages
    }

    private fun logCoursewareRefresh(
        fileId: String,
        startedAt: Long,
        result: String,
        blocking: Boolean,
        message: String? = null,
    ) {
        // Only updated and background_updated count as ok. Every other result, including
        // invalid_payload and background_fallback, is logged as skip. The duration comes from
        // nanoTime and is truncated to whole milliseconds.
        val outcome = if (result == "updated" || result == "background_updated") {
            "ok"
        } else {
            "skip"
        }
        log?.action(
            "courseware.assets.refresh",
            outcome,
            result,
            detail = mapOf(
                "file_id" to fileId,
                "blocking" to blocking,
                "duration_ms" to (System.nanoTime() - startedAt) / 1_000_000,
                "message" to message,
            ),
        )
    }

    /**
     * Cancels without interrupting. The generation bump also silences any task whose future cancel
     * came too late.
     */
    private fun cancelBoardPrefetch() {
        prefetchGeneration.incrementAndGet()
        prefetchTasks.forEach { it.cancel(false) }
        prefetchTasks.clear()
    }

    /**
     * Captures the current generation so a later cancelBoardPrefetch silences this task. The delay
     * runs on the single IO thread, so an HTTP call in progress can push the prefetch past
     * delayMs.
     */
    private fun executeBoardPrefetch(boardId: String, delayMs: Long) {
        if (boardId.isEmpty()) return
        val generation = prefetchGeneration.get()
        prefetchTasks.add(
            ioExecutor.schedule(
                {
                    if (generation != prefetchGeneration.get()) return@schedule
                    sendJson(
                        PlatformEvents.withType("prefetch_board") {
                            put("board_id", boardId)
                        },
                    )
                },
                delayMs.coerceAtLeast(0L),
                TimeUnit.MILLISECONDS,
            ),
        )
    }

    /**
     * Tail items without server_seq are ignored. Example: checkpoint 4 with tail values 6 and one
     * item lacking server_seq gives 6.
     */
    private fun seedServerSeq(state: RoomBootstrapPayload) {
        var maxSeq = state.checkpointSeq
        for (envelope in state.tail) {
            val seq = envelope.optLong("server_seq", -1L)
            if (seq > maxSeq) {
                maxSeq = seq
            }
        }
        lastKnownServerSeq = maxSeq
        // Takes the larger value, so the stored checkpoint sequence never goes down across
        // bootstraps.
        serverCheckpointSeq = maxOf(serverCheckpointSeq, state.checkpointSeq)
    }

    /**
     * Sends DK_HISTROYDATA_SYNCCOMPLETED, with roomId and syncTime, straight to the host without
     * going through the runtime.
     */
    private fun completeHistorySync(ts: Long) {
        syncTime = ts
        historyLoaded = true
        emitEvent(
            "DK_HISTROYDATA_SYNCCOMPLETED",
            arrayOf(mapOf("roomId" to roomId, "syncTime" to syncTime)),
        )
        log?.action("sync.history.completed", "ok", "ok", detail = mapOf("sync_time" to ts))
    }

    /**
     * Returns the raw JSONObject from SyncEnvelopePayload.parse, or null when the payload is not a
     * sync envelope.
     */
    private fun parseEnvelope(data: Any): JSONObject? {
        SyncEnvelopePayload.parse(data)?.let { return it.raw }
        return null
    }

    /**
     * Throws IllegalArgumentException for an invalid payload. refreshBootstrapCoursewareAssets
     * catches it; applyHistoryPayload does not.
     */
    private fun jsonToBootstrap(json: JSONObject): RoomBootstrapPayload {
        val parsed = RoomBootstrapProtocolPayload.parse(json)
            ?: throw IllegalArgumentException("invalid room bootstrap payload")
        return RoomBootstrapPayload(
            workspace = parsed.workspace,
            checkpointSeq = parsed.checkpointSeq,
            tail = parsed.tail,
        )
    }

    private fun mapToBootstrap(map: Map<*, *>): RoomBootstrapPayload {
        val parsed = RoomBootstrapProtocolPayload.parse(map)
            ?: throw IllegalArgumentException("invalid room bootstrap payload")
        return RoomBootstrapPayload(
            workspace = parsed.workspace,
            checkpointSeq = parsed.checkpointSeq,
            tail = parsed.tail,
        )
    }

    /**
     * Turns nested objects into LinkedHashMaps, keeping key order, and top-level arrays into Lists
     * for the host. JSON null values become Kotlin null. Array items are converted only when they
     * are objects; other items, including nested arrays and JSON null, are passed through
     * unchanged.
     */
    private fun jsonObjectToMap(json: JSONObject): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            out[key] = when (value) {
                is JSONObject -> jsonObjectToMap(value)
                is JSONArray -> List(value.length()) { i ->
                    val item = value.get(i)
                    if (item is JSONObject) jsonObjectToMap(item) else item
                }
                JSONObject.NULL -> null
                else -> value
            }
        }
        return out
    }

    /**
     * Examples: 0 becomes 1, 90 becomes 60, and 30 stays 30.
     */
    private fun clampSyncFps(fps: Int): Int = fps.coerceIn(1, 60)
}
