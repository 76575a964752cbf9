/*
 * Tests an engine's cloud start against a local Room API stub. It covers history load and draw
 * permissions, failure on a blank or mismatched token, credential refresh, and recording start and
 * stop. It also covers batched action reports, and the Room API client's paged bootstrap with
 * checksum-checked workspace blobs. params points every engine at the stub through
 * customServerConfig.serverHost. started attaches the view and waits for DK_INIT, the event that
 * ends a successful start.
 */
package io.brideria

import io.brideria.stubs.RoomApiStub
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudStartTest {
    private val stub = RoomApiStub()

    @After
    fun stop() = stub.close()

    /**
     * Extra keys are merged with +, so a key in extra replaces a config entry of the same name.
     */
    private fun params(token: String, roomId: String = "room-1", extra: Map<String, Any?> = emptyMap()) = BrideRiaInitParams(
        id = "board-1", roomId = roomId, appid = "app-1", userId = "alice", token = token,
        config = mapOf("customServerConfig" to mapOf("serverHost" to stub.baseUrl)) + extra,
    )

    private fun started(params: BrideRiaInitParams): TestHost =
        TestHost(params).apply {
            engine.attachView(view)
            waitForEvent("DK_INIT")
        }

    @Test
    fun cloudStartLoadsHistoryAndFollowsDrawPermissions() {
        // Built unstarted so the loading overlay can be seen before DK_INIT.
        val host = TestHost(params(stub.issueToken("app-1", "room-1", "alice")))
        host.engine.attachView(host.view)
        // The loading overlay shows while the start runs.
        assertTrue("白板加载中…" in host.visibleTexts())
        host.waitForEvent("DK_INIT")
        assertFalse("白板加载中…" in host.visibleTexts())
        assertTrue(host.engine.awaitReady(1_000))
        assertTrue(host.engine.isDrawEnable())
        assertTrue("DK_HISTROYDATA_SYNCCOMPLETED" in host.names())
        assertEquals("room-1", host.payloads("DK_INIT").single()["roomId"])
        assertTrue("GET bootstrap" in stub.room("room-1").requests)
        host.engine.destroy()

        // The server's canDraw and the client's authConfig.drawEnable can each only narrow drawing.
        val readOnly = started(params(stub.issueToken("app-1", "room-1", "alice", canDraw = false)))
        // A token issued with canDraw false leaves drawing off after the start.
        assertFalse(readOnly.engine.isDrawEnable())
        readOnly.engine.destroy()
        val narrowed = started(params(stub.issueToken("app-1", "room-1", "alice"), extra = mapOf("authConfig" to mapOf("drawEnable" to false))))
        assertFalse(narrowed.engine.isDrawEnable())
        // The narrowing sets only the starting state; setDrawEnable can turn drawing on again.
        narrowed.engine.setDrawEnable(true)
        assertTrue(narrowed.engine.isDrawEnable())
        narrowed.engine.destroy()
    }

    @Test
    fun blankTokenOrAnotherRoomEndsInError() {
        // A blank token fails at attach time: DK_ERROR is the only event before any wait, and
        // readiness never comes.
        val blank = TestHost(params(""))
        blank.engine.attachView(blank.view)
        assertEquals(listOf("DK_ERROR"), blank.names())
        assertFalse(blank.engine.awaitReady(10))
        blank.engine.destroy()

        // The token names room-2 but the params name room-1, so the start fails; the error message
        // is also shown in the view.
        val other = TestHost(params(stub.issueToken("app-1", "room-2", "alice")))
        other.engine.attachView(other.view)
        other.waitForEvent("DK_ERROR")
        val message = other.payloads("DK_ERROR").single()["message"] as String
        assertTrue(message, message.startsWith("roomId"))
        assertTrue(message in other.visibleTexts())
        assertFalse("DK_INIT" in other.names())
        other.engine.destroy()
    }

    @Test
    fun credentialsRefreshAndRecording() {
        val first = stub.issueToken("app-1", "room-1", "alice")
        val host = started(params(first))
        val engine = host.engine
        try {
            // A blank token is rejected with IllegalArgumentException.
            engine.updateCredentials(" ")
            fail("a blank token is refused")
        } catch (expected: IllegalArgumentException) {
        }
        engine.updateCredentials(stub.issueToken("app-1", "room-1", "alice"))
        // With the first token gone from the stub, the calls below succeed only if the engine now
        // uses the refreshed token.
        synchronized(stub) { stub.tokens.remove(first) }

        val started = engine.startRecording("lesson-7")
        assertEquals("recording", started.status)
        assertEquals("lesson-7", started.externalRef)
        assertEquals(started.recordingId, engine.activeRecordingId)
        val stopped = engine.stopRecording()
        assertEquals("stopped", stopped.status)
        assertEquals(started.recordingId, stopped.recordingId)
        assertNull(engine.activeRecordingId)
        // A second stop finds no active recording and throws IllegalStateException.
        try {
            engine.stopRecording()
            fail("nothing is left to stop")
        } catch (expected: IllegalStateException) {
            assertEquals("no active recording to stop", expected.message)
        }
        engine.destroy()
    }

    @Test
    fun actionReportsAreBatchedToTheRoomApi() {
        // The issued token grants action reports in batches of 2, flushed every 50 ms.
        val report = JSONObject().put("enabled", true).put("batchSize", 2).put("flushIntervalMs", 50)
        val host = TestHost(params(stub.issueToken("app-1", "room-1", "alice", actionReport = report)))
        val lines = java.util.Collections.synchronizedList(mutableListOf<String>())
        host.engine.operationLogger.setLogCallback { lines += it }
        // Engine log lines reach the operation log once the native log level lets them out.
        NativeEngine.setLogLevel(BrideRiaConstants.LogLevel.DEBUG)
        host.engine.attachView(host.view)
        host.waitForEvent("DK_INIT")
        host.waitUntil(what = "action batch") { stub.room("room-1").actionEvents.any { it.optString("action") == "sdk.init" && it.optString("phase") == "ok" } }
        assertTrue(host.engine.operationLogger.getRecentActionLogs().any { "sdk.init" in it })
        assertTrue(lines.any { "sdk.init" in it })
        assertTrue(lines.any { "engine.session" in it })

        // At WARN an unsupported tool is logged and a plain tool change is not.
        host.engine.operationLogger.setLevel(BrideRiaConstants.LogLevel.WARN)
        lines.clear()
        // Tool 99 is not a known tool, so it logs one line; the pen change logs below WARN and is
        // filtered out.
        host.engine.setToolType(99)
        host.engine.setToolType(BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_PEN)
        assertEquals(1, lines.size)
        assertTrue(lines.single(), "unsupported" in lines.single())
        host.engine.destroy()

        // Without the session's permission nothing is posted.
        val quiet = stub.issueToken("app-1", "room-q", "alice", canReportActions = false, actionReport = report)
        started(params(quiet, roomId = "room-q")).engine.destroy()
        // No event marks the absence of a post, so the test sleeps before checking that the room
        // received nothing.
        Thread.sleep(200)
        assertTrue(stub.room("room-q").actionEvents.isEmpty())
    }

    @Test
    fun serverHostResolution() {
        val custom = mapOf<String, Any?>("customServerConfig" to mapOf("serverHost" to "http://h:1"))
        // A custom host is returned as given.
        assertEquals("http://h:1", SyncPolicy.resolveServerHost(custom, imTransport = false))
        // Without customServerConfig, no Room API client is built.
        assertNull(RoomApiClient.fromInitParams(BrideRiaInitParams("b", "r", "a", "u", "t")))
    }

    @Test
    fun bootstrapPagesAndWorkspaceBlobs() {
        val token = stub.issueToken("app-1", "room-1", "alice")
        val client = RoomApiClient.fromInitParams(params(token))!!
        val room = stub.room("room-1")
        val envelopes = (1..5).map {
            JSONObject().put("schema_version", 1).put("seq", it).put("board_id", "b").put("op", JSONObject().put("type", "noop"))
                .put("user_id", "alice").put("client_id", "alice").put("ts", it).put("op_id", "op-$it")
        }
        client.reportOps(envelopes)
        // A page size of 2 splits the five ops into pages of 2, 2 and 1; the bootstrap must join
        // them back into seq 1 to 5.
        stub.pageSize = 2
        assertEquals((1L..5L).toList(), client.fetchRoomBootstrap().tail.map { it.getLong("server_seq") })

        val workspace = JSONObject().put("schema_version", 1).put("room_id", "room-1").put("checkpoint_seq", 3).put("created_at", 1)
            .put("board_order", org.json.JSONArray().put("b")).put("current_board_id", "b").put("ratio", "16:9")
            .put("scale_min", 100).put("scale_max", 1600).put("boards", JSONObject())
        // After a checkpoint at seq 3, the bootstrap returns that workspace and only ops 4 and 5
        // as its tail.
        client.createCheckpoint(workspace)
        stub.workspaceAsBlob = true
        val fromBlob = client.fetchRoomBootstrap()
        assertEquals(3L, fromBlob.checkpointSeq)
        assertNotNull(fromBlob.workspace)
        assertEquals(listOf(4L, 5L), fromBlob.tail.map { it.getLong("server_seq") })
        fun assertChecksumRefused(fetch: () -> Unit) {
            try {
                fetch()
                fail("a checksum mismatch is refused")
            } catch (expected: IllegalArgumentException) {
                assertTrue(expected.message!!.startsWith("workspace checksum mismatch"))
            }
        }
        stub.corruptBlobChecksum = true
        // A blob whose checksum does not match its bytes is refused with IllegalArgumentException.
        assertChecksumRefused { client.fetchRoomBootstrap() }
        // A blob that comes as plain bytes is held to its checksum as well.
        stub.blobs["plain"] = workspace.toString().toByteArray()
        assertChecksumRefused {
            WorkspaceBlob.fetchWorkspaceFromSigned(JSONObject().put("workspace_url", "${stub.baseUrl}/blobs/plain").put("workspace_checksum", "0".repeat(64)))
        }
    }
}
