// Stand-in for the SDK's cloud Room API: a small HTTP server on 127.0.0.1 with real in-memory
// state (tokens it issues, per-room op logs with server_seq, checkpoints, recordings, action
// batches, courseware assets behind signed URLs). Tests and the example start it and point the
// SDK at it through config customServerConfig.serverHost.
package io.brideria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

class RoomApiStub(private val serverPath: String = "/api/v1") : AutoCloseable {
    data class Grant(
        val appId: String,
        val roomId: String,
        val userId: String,
        val canDraw: Boolean,
        val canSync: Boolean,
        val canReportActions: Boolean,
        val actionReport: JSONObject?,
    )

    class Room {
        val ops = mutableListOf<JSONObject>()
        var checkpoint: JSONObject? = null
        var checkpointSeq = 0L
        val actionEvents = mutableListOf<JSONObject>()
        val recordings = linkedMapOf<String, JSONObject>()
        val coursewares = mutableMapOf<String, Courseware>()
        val requests = mutableListOf<String>()
    }

    class Courseware(val fileId: String, val pages: List<ByteArray>, val format: String, val ttlSeconds: Long, val title: String?, val sourceType: String)

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val tokens = mutableMapOf<String, Grant>()
    private val rooms = mutableMapOf<String, Room>()
    val blobs = mutableMapOf<String, ByteArray>()
    private val secret = UUID.randomUUID().toString()

    /** Tail entries a bootstrap page holds before it says has_more. */
    var pageSize = 100
    /** Serve checkpoint workspaces through a gzip blob URL instead of inline. */
    var workspaceAsBlob = false
    /** Give blob pages a checksum that does not match their bytes. */
    var corruptBlobChecksum = false

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "room-api-stub").apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized
    fun issueToken(
        appId: String,
        roomId: String,
        userId: String,
        canDraw: Boolean = true,
        canSync: Boolean = true,
        canReportActions: Boolean = true,
        actionReport: JSONObject? = null,
    ): String {
        val token = "tok-" + UUID.randomUUID()
        tokens[token] = Grant(appId, roomId, userId, canDraw, canSync, canReportActions, actionReport)
        return token
    }

    @Synchronized
    fun room(roomId: String): Room = rooms.getOrPut(roomId) { Room() }

    /** Stores courseware pages; their asset URLs are signed for [ttlSeconds] (negative: already expired). */
    @Synchronized
    fun registerCourseware(
        roomId: String, fileId: String, pages: List<ByteArray>, format: String = "svg", ttlSeconds: Long = 600,
        title: String? = null, sourceType: String = "image",
    ): List<String> {
        room(roomId).coursewares[fileId] = Courseware(fileId, pages, format, ttlSeconds, title, sourceType)
        return pages.indices.map { signedUrl(roomId, fileId, it, ttlSeconds) }
    }

    private fun signature(path: String, expires: Long): String =
        sha256Hex("$secret|$path|$expires".toByteArray()).take(32)

    private fun signedUrl(roomId: String, fileId: String, page: Int, ttlSeconds: Long): String {
        val path = "/assets/$roomId/$fileId/$page"
        val expires = System.currentTimeMillis() / 1000 + ttlSeconds
        return "$baseUrl$path?expires=$expires&signature=${signature(path, expires)}"
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            when {
                path.startsWith("/assets/") -> serveAsset(exchange, path, query)
                path.startsWith("/blobs/") -> blobs[path.removePrefix("/blobs/")]?.let { reply(exchange, 200, it) } ?: fail(exchange, 404, "no blob")
                else -> serveApi(exchange, path, query)
            }
        } catch (err: Throwable) {
            fail(exchange, 400, err.message ?: err.toString())
        }
    }

    private fun serveAsset(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val (roomId, fileId, page) = path.removePrefix("/assets/").split('/')
        val expires = query["expires"]?.toLongOrNull() ?: 0L
        if (query["signature"] != signature(path, expires) || expires < System.currentTimeMillis() / 1000) {
            return fail(exchange, 403, "asset URL expired or unsigned")
        }
        val bytes = room(roomId).coursewares[fileId]?.pages?.getOrNull(page.toInt()) ?: return fail(exchange, 404, "no asset")
        reply(exchange, 200, bytes)
    }

    private fun serveApi(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val grant = tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: return fail(exchange, 401, "invalid token")
        if (exchange.requestHeaders.getFirst("X-App-Id") != grant.appId) return fail(exchange, 403, "app id does not match the token")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        if (path == "$serverPath/session") return ok(exchange, session(grant))
        val roomPrefix = if (path.startsWith("/v1/rooms/")) "/v1/rooms/" else "$serverPath/rooms/"
        if (!path.startsWith(roomPrefix)) return fail(exchange, 404, "unknown endpoint")
        val roomId = URLDecoder.decode(path.removePrefix(roomPrefix).substringBefore('/'), "UTF-8")
        val endpoint = path.removePrefix(roomPrefix).substringAfter('/')
        if (roomId != grant.roomId) return fail(exchange, 403, "token is not for room $roomId")
        val room = room(roomId)
        room.requests += "${exchange.requestMethod} $endpoint"
        when {
            endpoint == "bootstrap" -> ok(exchange, bootstrapPage(room, query["since_seq"]?.toLongOrNull() ?: 0L))
            endpoint == "ops" -> ok(exchange, appendOps(room, grant, body.optJSONArray("envelopes") ?: JSONArray()))
            endpoint == "sync-reload" -> {
                appendOps(room, grant, body.optJSONArray("pending_ops") ?: JSONArray())
                ok(exchange, bootstrapPage(room, body.optLong("last_known_seq")))
            }
            endpoint == "actions/batch" -> {
                val events = body.optJSONArray("events") ?: JSONArray()
                for (i in 0 until events.length()) room.actionEvents += events.getJSONObject(i)
                ok(exchange, JSONObject().put("accepted", events.length()))
            }
            endpoint == "checkpoints" -> {
                val workspace = body.getJSONObject("workspace")
                room.checkpointSeq = workspace.optLong("checkpoint_seq").coerceIn(0L, room.ops.size.toLong())
                room.checkpoint = workspace.put("checkpoint_seq", room.checkpointSeq)
                ok(exchange, JSONObject().put("checkpoint_seq", room.checkpointSeq))
            }
            endpoint == "recording/start" -> {
                val id = "rec-" + UUID.randomUUID()
                val rec = JSONObject().put("recordingId", id).put("appId", grant.appId).put("roomId", roomId)
                    .put("status", "recording").put("startServerSeq", room.ops.size).put("startedAt", now())
                    .put("wallStart", now())
                body.optString("externalRef").takeIf { it.isNotBlank() }?.let { rec.put("externalRef", it) }
                room.recordings[id] = rec
                ok(exchange, rec)
            }
            endpoint == "recording/stop" -> {
                val rec = room.recordings[body.optString("recordingId")] ?: return fail(exchange, 404, "no such recording")
                if (rec.optString("status") != "recording") return fail(exchange, 409, "recording already stopped")
                rec.put("status", "stopped").put("endServerSeq", room.ops.size).put("stoppedAt", now()).put("wallEnd", now())
                ok(exchange, rec)
            }
            endpoint.startsWith("coursewares/") && endpoint.endsWith("/assets") -> {
                val fileId = URLDecoder.decode(endpoint.removePrefix("coursewares/").removeSuffix("/assets"), "UTF-8")
                val cw = room.coursewares[fileId] ?: return fail(exchange, 404, "no courseware $fileId")
                val ttl = cw.ttlSeconds.coerceAtLeast(60)
                val pages = JSONArray()
                cw.pages.indices.forEach { pages.put(JSONObject().put("url", signedUrl(roomId, fileId, it, ttl)).put("format", cw.format)) }
                val file = JSONObject().put("file_id", fileId).put("render_mode", "static_image").put("source_type", cw.sourceType)
                    .put("title", cw.title).put("pages", pages)
                ok(exchange, JSONObject().put("file", file).put("assetUrlExpiresIn", ttl))
            }
            else -> fail(exchange, 404, "unknown endpoint $endpoint")
        }
    }

    private fun session(grant: Grant): JSONObject = JSONObject()
        .put("appId", grant.appId).put("roomId", grant.roomId).put("userId", grant.userId).put("role", "member")
        .put("permissions", JSONObject().put("canDraw", grant.canDraw).put("canSync", grant.canSync).put("canReportActions", grant.canReportActions))
        .put("serverTime", System.currentTimeMillis())
        .apply { grant.actionReport?.let { put("actionReport", it) } }

    private fun appendOps(room: Room, grant: Grant, envelopes: JSONArray): JSONObject {
        val acks = JSONArray()
        for (i in 0 until envelopes.length()) {
            val env = envelopes.getJSONObject(i)
            val opId = env.getString("op_id")
            // A resent op keeps the server_seq it was given the first time.
            val stored = room.ops.firstOrNull { it.optString("op_id") == opId }
                ?: JSONObject(env.toString()).put("server_seq", room.ops.size + 1L).put("user_id", grant.userId).also { room.ops += it }
            acks.put(JSONObject().put("op_id", opId).put("server_seq", stored.getLong("server_seq")))
        }
        return JSONObject().put("acks", acks).put("last_server_seq", room.ops.size)
    }

    private fun bootstrapPage(room: Room, sinceSeq: Long): JSONObject {
        val fromCheckpoint = sinceSeq < room.checkpointSeq || sinceSeq <= 0L
        val after = if (fromCheckpoint) room.checkpointSeq else sinceSeq
        val rest = room.ops.filter { it.getLong("server_seq") > after }
        val page = rest.take(pageSize)
        val out = JSONObject().put("checkpoint_seq", room.checkpointSeq).put("tail", JSONArray(page))
            .put("has_more", rest.size > page.size)
            .put("next_since_seq", if (rest.size > page.size) page.last().getLong("server_seq") else JSONObject.NULL)
        val workspace = room.checkpoint?.takeIf { fromCheckpoint }
        when {
            workspace == null -> out.put("workspace", JSONObject.NULL)
            workspaceAsBlob -> {
                val gz = ByteArrayOutputStream().also { bytes -> GZIPOutputStream(bytes).use { it.write(workspace.toString().toByteArray()) } }.toByteArray()
                val id = UUID.randomUUID().toString()
                blobs[id] = gz
                out.put("workspace", JSONObject.NULL).put("workspace_url", "$baseUrl/blobs/$id").put("workspace_encoding", "gzip")
                    .put("workspace_checksum", if (corruptBlobChecksum) sha256Hex(byteArrayOf(1)) else sha256Hex(gz))
            }
            else -> out.put("workspace", workspace)
        }
        return out
    }

    private fun now(): String = java.time.Instant.now().toString()

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun ok(exchange: HttpExchange, data: JSONObject) =
        reply(exchange, 200, JSONObject().put("code", 0).put("data", data).toString().toByteArray())

    private fun fail(exchange: HttpExchange, status: Int, message: String) =
        reply(exchange, status, JSONObject().put("code", status).put("message", message).toString().toByteArray())

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(bytes) }
    }
}
