/*
 * Implements a blocking HTTP client for one room on a collaboration backend, building URLs from
 * the configured host, API path and URL-encoded room id. Every call goes through requestJson. It
 * opens a fresh HttpURLConnection with bearer and app-id headers, retries HTTP 409 on SyncPolicy's
 * delays, throws RoomApiHttpException on other non-2xx codes, and unwraps `{code:0, data}`
 * envelopes. Bootstrap and sync-reload responses become pages, which collectBootstrapPages merges
 * through SyncPolicy while `has_more` is true. Recording calls use a fixed `/v1` prefix instead of
 * the configured path. The token in the shared config can be replaced with updateToken, and later
 * requests and authorizedHeaders read the new value.
 */
package io.brideria

import io.brideria.bridge.RoomBootstrapProtocolPayload

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

internal class RoomApiClient(private val config: RoomApiClientConfig) {
    fun fetchSession(): BrideRiaSessionContext {
        // The session route hangs off the base URL, not the room path; a payload missing any
        // required field becomes an IllegalArgumentException.
        val json = requestJson("GET", "${baseUrl()}/$ENDPOINT_SESSION")
        return parseSessionContext(json)
            ?: throw IllegalArgumentException("invalid SDK session payload")
    }

    fun fetchRoomBootstrap(sinceSeq: Long? = null): RoomBootstrapPayload {
        val first = fetchBootstrapPage(sinceSeq)
        return collectBootstrapPages(first, sinceSeq)
    }

    /** Bootstrap with pagination: re-GET with `since_seq` until `has_more` is false. */
    private fun collectBootstrapPages(
        first: RoomBootstrapPage,
        requestedSinceSeq: Long?,
    ): RoomBootstrapPayload {
        // The first expected server seq is one past the larger of the page checkpoint and the
        // requested cursor: checkpoint 40 with sinceSeq 55 gives 56, and with sinceSeq null or 10
        // it gives 41.
        val seedExpected = maxOf(first.checkpointSeq, requestedSinceSeq ?: first.checkpointSeq) + 1L
        // Seeds the merge with no aggregate, a previous cursor of -1 and a page count of 0; each
        // later call hands back the state's own values so SyncPolicy carries them across pages.
        var state = SyncPolicy.mergeBootstrapPage(
            null,
            first.toJson(),
            -1L,
            0,
            seedExpected,
        )
        // A state that still has more pages but no cursor throws instead of refetching the same
        // page.
        while (state.hasMore) {
            val next = state.nextSinceSeq
                ?: throw IllegalArgumentException("invalid room bootstrap pagination cursor")
            // Follow-up pages always use the GET bootstrap route, even when the first page came
            // from sync-reload.
            val page = fetchBootstrapPage(next)
            state = SyncPolicy.mergeBootstrapPage(
                state.aggregateJson,
                page.toJson(),
                state.previousCursor,
                state.pageCount,
                state.expectedServerSeq,
            )
        }
        // A missing `tail` array becomes an empty list, and a missing `checkpoint_seq` reads as 0
        // through optLong.
        val aggregate = JSONObject(state.aggregateJson)
        val tail = mutableListOf<JSONObject>()
        val tailArr = aggregate.optJSONArray("tail") ?: JSONArray()
        for (i in 0 until tailArr.length()) tail.add(tailArr.getJSONObject(i))
        return RoomBootstrapPayload(
            workspace = aggregate.optJSONObject("workspace"),
            checkpointSeq = aggregate.optLong("checkpoint_seq"),
            tail = tail,
        )
    }

    private fun fetchBootstrapPage(sinceSeq: Long?): RoomBootstrapPage {
        // A null, zero or negative cursor sends no query at all; for example 57 gives
        // `?since_seq=57` and 0 gives an empty string.
        val query = sinceSeq?.takeIf { it > 0 }?.let { "?since_seq=$it" } ?: ""
        val raw = requestJson(
            "GET",
            "${roomUrl(ENDPOINT_BOOTSTRAP)}$query",
        )
        val json = WorkspaceBlob.hydrateBootstrapPage(raw)
        return parseBootstrapPage(json)
    }

    private fun parseBootstrapPage(json: JSONObject): RoomBootstrapPage {
        // An unparseable payload fails the whole bootstrap; `has_more` defaults to false, so a
        // page without it ends pagination.
        val parsed = RoomBootstrapProtocolPayload.parse(json)
            ?: throw IllegalArgumentException("invalid room bootstrap payload")
        val hasMore = json.optBoolean("has_more", false)
        // An absent key, JSON null or non-numeric value all yield null; a fractional number is
        // truncated, so 12.9 becomes 12.
        val nextSinceSeq = when {
            !json.has("next_since_seq") -> null
            json.isNull("next_since_seq") -> null
            else -> (json.opt("next_since_seq") as? Number)?.toLong()
        }
        return RoomBootstrapPage(
            workspace = parsed.workspace,
            checkpointSeq = parsed.checkpointSeq,
            tail = parsed.tail,
            hasMore = hasMore,
            nextSinceSeq = nextSinceSeq,
        )
    }

    /**
     * Posts op envelopes to the collab backend (`POST /rooms/{roomId}/ops`).
     */
    fun reportOps(envelopes: List<JSONObject>): JSONObject {
        // Returns the response after envelope unwrapping, or an empty object for a 204 or blank
        // body.
        val body = JSONObject().put("envelopes", JSONArray(envelopes))
        return requestJson("POST", roomUrl(ENDPOINT_OPS), body)
    }

    /**
     * Resync bootstrap with pending ops (`POST /rooms/{roomId}/sync-reload`).
     */
    fun syncReload(
        clientId: String,
        pendingOps: List<JSONObject>,
        lastKnownSeq: Long,
    ): RoomBootstrapPayload {
        // The server's reply is treated as the first bootstrap page, and lastKnownSeq seeds the
        // expected seq just as sinceSeq does for a plain bootstrap.
        val body = JSONObject()
            .put("client_id", clientId)
            .put("pending_ops", JSONArray(pendingOps))
            .put("last_known_seq", lastKnownSeq)
        val raw = requestJson("POST", roomUrl(ENDPOINT_SYNC_RELOAD), body)
        val first = parseBootstrapPage(WorkspaceBlob.hydrateBootstrapPage(raw))
        return collectBootstrapPages(first, lastKnownSeq)
    }

    fun reportActions(events: List<JSONObject>) {
        // An empty batch makes no request; for non-empty batches the response is discarded but
        // HTTP errors still throw.
        if (events.isEmpty()) {
            return
        }
        requestJson(
            "POST",
            roomUrl(ENDPOINT_ACTIONS_BATCH),
            JSONObject().put("events", JSONArray(events)),
        )
    }

    fun createCheckpoint(workspace: JSONObject) {
        // The response is ignored; only failures surface, as exceptions from requestJson.
        requestJson(
            "POST",
            roomUrl(ENDPOINT_CHECKPOINTS),
            JSONObject()
                .put("reason", CHECKPOINT_REASON_SDK_PERIODIC)
                .put("workspace", workspace),
        )
    }

    /** Room-scoped collab URL: `{serverHost}{serverPath}/rooms/{roomId}/{suffix}`. */
    private fun roomUrl(suffix: String): String {
        // URLEncoder applies form encoding, so a space in the room id becomes `+` in the path.
        val encodedRoom = URLEncoder.encode(config.roomId, "UTF-8")
        return "${baseUrl()}/rooms/$encodedRoom/$suffix"
    }

    /** REST path prefix for recording (v1 API), distinct from the [baseUrl] collab routes. */
    private fun recordingUrl(suffix: String): String {
        val host = config.serverHost.trimEnd('/')
        val apiPath = RECORDING_API_PATH.trimEnd('/')
        val encodedRoom = URLEncoder.encode(config.roomId, "UTF-8")
        return "$host$apiPath/rooms/$encodedRoom/$suffix"
    }

    /** Collab API prefix `{serverHost}{serverPath}`. */
    fun collaborationBaseUrl(): String = baseUrl()

    fun roomId(): String = config.roomId

    fun updateToken(token: String) {
        // Connections already open keep the old Authorization header; only requests opened
        // afterwards send the new token.
        config.token = token
    }

    /** Add Bearer + X-App-Id when url has the same origin as the SDK API host. */
    fun authorizedHeaders(url: String): Map<String, String> {
        // Credentials are returned only for URLs on the API host's origin, so other origins get no
        // token.
        if (!isSdkApiUrl(url)) {
            return emptyMap()
        }
        return mapOf(
            "Authorization" to "Bearer ${config.token}",
            "X-App-Id" to config.appid,
        )
    }

    private fun baseUrl(): String {
        val host = config.serverHost.trimEnd('/')
        val apiPath = config.serverPath.trimEnd('/')
        return "$host$apiPath"
    }

    /** True when the url parses and shares scheme, host and port with the server host. */
    private fun isSdkApiUrl(resourceUrl: String): Boolean {
        // Any URI parse failure counts as a different origin.
        return try {
            sameOrigin(URI(resourceUrl), URI(config.serverHost))
        } catch (_: Exception) {
            false
        }
    }

    private fun sameOrigin(left: URI, right: URI): Boolean {
        return left.scheme.equals(right.scheme, ignoreCase = true) &&
            left.host.equals(right.host, ignoreCase = true) &&
            (left.port.takeIf { it != -1 } ?: defaultPort(left.scheme)) ==
            (right.port.takeIf { it != -1 } ?: defaultPort(right.scheme))
    }

    private fun defaultPort(scheme: String?): Int {
        // Unknown schemes map to -1, so two such URIs without explicit ports compare equal on
        // port.
        return when (scheme?.lowercase()) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }

    private fun parseRecordingSession(json: JSONObject): RecordingSession {
        // Accepts the id in camelCase or snake_case; status defaults to `recording`, blank
        // optional strings become null, and the seq fields are null only when their keys are
        // absent.
        val recordingId = json.optString("recordingId").ifBlank { json.optString("recording_id") }
        if (recordingId.isBlank()) {
            throw IllegalArgumentException("invalid recording session payload: missing recordingId")
        }
        return RecordingSession(
            recordingId = recordingId,
            appId = json.optString("appId").takeIf { it.isNotBlank() },
            roomId = json.optString("roomId").takeIf { it.isNotBlank() },
            status = json.optString("status").ifBlank { "recording" },
            externalRef = json.optString("externalRef").takeIf { it.isNotBlank() },
            wallStart = json.optString("wallStart").takeIf { it.isNotBlank() },
            wallEnd = json.optString("wallEnd").takeIf { it.isNotBlank() },
            startServerSeq = if (json.has("startServerSeq")) json.optLong("startServerSeq") else null,
            endServerSeq = if (json.has("endServerSeq")) json.optLong("endServerSeq") else null,
            startedAt = json.optString("startedAt").takeIf { it.isNotBlank() },
            stoppedAt = json.optString("stoppedAt").takeIf { it.isNotBlank() },
        )
    }

    fun startRecording(externalRef: String? = null): RecordingSession {
        val body = JSONObject()
        // A blank or null reference is left out, and an empty JSON object is still posted.
        externalRef?.takeIf { it.isNotBlank() }?.let { body.put("externalRef", it.trim()) }
        val json = requestJson("POST", recordingUrl(RECORDING_ENDPOINT_START), body)
        return parseRecordingSession(json)
    }

    fun stopRecording(recordingId: String): RecordingSession {
        val trimmed = recordingId.trim()
        // A blank id is rejected before any network call.
        if (trimmed.isEmpty()) throw IllegalArgumentException("recordingId is required")
        val json = requestJson(
            "POST",
            recordingUrl(RECORDING_ENDPOINT_STOP),
            JSONObject().put("recordingId", trimmed),
        )
        return parseRecordingSession(json)
    }

    /** Fetches the assets of a courseware file from the room API. */
    fun refreshCoursewareAssets(fileId: String, timeoutMs: Int = 15000): JSONObject {
        // The file id is encoded separately from the room id, and timeoutMs replaces both the
        // connect and read defaults.
        val encoded = URLEncoder.encode(fileId, "UTF-8")
        return requestJson(
            "GET",
            roomUrl("coursewares/$encoded/assets"),
            timeoutMs = timeoutMs,
        )
    }

    private fun requestJson(method: String, url: String, body: JSONObject? = null, timeoutMs: Int? = null): JSONObject {
        // Counts 409 retries; each retry opens a new connection and resends the body, and once
        // SyncPolicy returns no delay the 409 falls through to the error path.
        var compactionRetry = 0
        while (true) {
            val connection = open(url, method, timeoutMs)
            try {
                if (body != null) {
                    // The body must be written before responseCode is read, because reading the
                    // code sends the request.
                    OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                    }
                }
                val code = connection.responseCode
                // errorStream can be null, which leaves the text empty rather than failing.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                    reader.readText()
                }.orEmpty()
                if (code == HttpURLConnection.HTTP_CONFLICT) {
                    val delay = SyncPolicy.compactionRetryDelayMs(compactionRetry)
                    if (delay != null) {
                        compactionRetry += 1
                        Thread.sleep(delay)
                        // The finally block still disconnects this connection before the loop
                        // opens the next one.
                        continue
                    }
                }
                if (code !in 200..299) {
                    throw RoomApiHttpException(
                        status = code,
                        method = method,
                        path = url,
                        body = text,
                    )
                }
                // A 204 or blank body yields an empty object; other text must be a JSON object, or
                // the JSONObject constructor throws.
                return if (code == HttpURLConnection.HTTP_NO_CONTENT || text.isBlank()) {
                    JSONObject()
                } else {
                    unwrapApiResponse(JSONObject(text))
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun open(url: String, method: String, timeoutMs: Int? = null): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // A caller timeout overrides both limits; otherwise connect waits 15 s and read 30 s.
        connection.connectTimeout = timeoutMs ?: CONNECT_TIMEOUT_MS
        connection.readTimeout = timeoutMs ?: READ_TIMEOUT_MS
        connection.setRequestProperty("Authorization", "Bearer ${config.token}")
        connection.setRequestProperty("X-App-Id", config.appid)
        connection.setRequestProperty("Accept", "application/json")
        // Only POST enables output and a JSON content type; GET calls never carry a body.
        if (method == "POST") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return connection
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val ENDPOINT_SESSION = "session"
        private const val ENDPOINT_BOOTSTRAP = "bootstrap"
        private const val ENDPOINT_OPS = "ops"
        private const val ENDPOINT_SYNC_RELOAD = "sync-reload"
        private const val ENDPOINT_ACTIONS_BATCH = "actions/batch"
        private const val ENDPOINT_CHECKPOINTS = "checkpoints"
        private const val CHECKPOINT_REASON_SDK_PERIODIC = "sdk_periodic"
        private const val RECORDING_API_PATH = "/v1"
        private const val RECORDING_ENDPOINT_START = "recording/start"
        private const val RECORDING_ENDPOINT_STOP = "recording/stop"

        /**
         * Returns null when SyncPolicy cannot resolve a host. A non-blank `token` or `serverPath`
         * inside `customServerConfig` overrides the init token or the `/api/v1` default.
         */
        fun fromInitParams(params: BrideRiaInitParams): RoomApiClient? {
            val serverHost = SyncPolicy.resolveServerHost(params.config, imTransport = params.imTransport != null) ?: return null
            val custom = params.config?.get("customServerConfig") as? Map<*, *>
            val token = (custom?.get("token") as? String)?.takeIf { it.isNotBlank() } ?: params.token
            val serverPath = (custom?.get("serverPath") as? String)?.takeIf { it.isNotBlank() }
                ?: "/api/v1"
            return RoomApiClient(
                RoomApiClientConfig(
                    roomId = params.roomId,
                    appid = params.appid,
                    token = token,
                    serverHost = serverHost,
                    serverPath = serverPath,
                ),
            )
        }

        /** Unwrap collab `{ code:0, data }` envelopes; pass through other JSON bodies. */
        private fun unwrapApiResponse(value: JSONObject): JSONObject {
            // Only code exactly 0 with a `data` key counts as an envelope; a missing code reads as
            // Int.MIN_VALUE, and non-zero codes pass through unchanged.
            val isApiEnvelope = value.optInt("code", Int.MIN_VALUE) == 0 && value.has("data")
            if (!isApiEnvelope) {
                return value
            }
            val data = value.opt("data")
            // Null data, or data that is not an object such as an array, unwraps to an empty
            // object.
            if (data == null || data == JSONObject.NULL) {
                return JSONObject()
            }
            return data as? JSONObject ?: JSONObject()
        }

        private fun parseSessionContext(json: JSONObject): BrideRiaSessionContext? {
            // appId, roomId and userId must be non-blank, and the permissions object needs all
            // three flag keys; otherwise the session is rejected.
            val appId = json.optString("appId").takeIf { it.isNotBlank() } ?: return null
            val roomId = json.optString("roomId").takeIf { it.isNotBlank() } ?: return null
            val userId = json.optString("userId").takeIf { it.isNotBlank() } ?: return null
            val permissionsJson = json.optJSONObject("permissions") ?: return null
            val hasPerms = permissionsJson.has("canDraw") && permissionsJson.has("canSync") && permissionsJson.has("canReportActions")
            if (!hasPerms) {
                return null
            }
            val actionReportJson = json.optJSONObject("actionReport")
            // Each action-report field stays null when its key is absent, so missing settings are
            // distinguishable from false or zero.
            val actionReport = actionReportJson?.let {
                BrideRiaActionReportConfig(
                    enabled = if (it.has("enabled")) it.optBoolean("enabled") else null,
                    sampleRate = if (it.has("sampleRate")) it.optDouble("sampleRate") else null,
                    batchSize = if (it.has("batchSize")) it.optInt("batchSize") else null,
                    flushIntervalMs = if (it.has("flushIntervalMs")) it.optLong("flushIntervalMs") else null,
                )
            }
            return BrideRiaSessionContext(
                appId = appId,
                roomId = roomId,
                userId = userId,
                role = json.optString("role").takeIf { it.isNotBlank() },
                expiresAt = json.optString("expiresAt").takeIf { it.isNotBlank() },
                permissions = BrideRiaSessionPermissions(
                    canDraw = permissionsJson.optBoolean("canDraw"),
                    canSync = permissionsJson.optBoolean("canSync"),
                    canReportActions = permissionsJson.optBoolean("canReportActions"),
                ),
                actionReport = actionReport,
                serverTime = if (json.has("serverTime")) json.optLong("serverTime") else null,
            )
        }
    }

    /** One HTTP page of room bootstrap (`since_seq` pagination). */
    private data class RoomBootstrapPage(
        val workspace: JSONObject?,
        val checkpointSeq: Long,
        val tail: List<JSONObject>,
        val hasMore: Boolean,
        val nextSinceSeq: Long?,
    ) {
        /**
         * Null workspace and cursor are written as JSON null so every key is present in the page
         * handed to SyncPolicy.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("workspace", workspace ?: JSONObject.NULL)
            .put("checkpoint_seq", checkpointSeq)
            .put("tail", JSONArray(tail))
            .put("has_more", hasMore)
            .put("next_since_seq", nextSinceSeq ?: JSONObject.NULL)
    }
}
