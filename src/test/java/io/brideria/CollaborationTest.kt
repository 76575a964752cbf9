/*
 * Tests that edits travel between engines in one room. Live strokes go through a paired in-memory
 * IM transport, and history and checkpoints reach late joiners through the Room API stub. The
 * tests also cover per-engine undo, sync data handed over by the host, the sync switches, and an
 * outbox that outlasts the engine. A test cuts an engine off by removing its token from the stub,
 * so its op posts are refused. Putting the token back lets the retry through. Most checks poll,
 * because delivery is asynchronous.
 */
package io.brideria

import android.view.MotionEvent
import io.brideria.stubs.RoomApiStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollaborationTest {
    private val stub = RoomApiStub()

    @After
    fun stop() = stub.close()

    private fun TestHost.strokeIds() = shapes().map { it.getString("id") }

    /**
     * Reads the engine's private last rendered frame by reflection, to see preview layers that the
     * shape list does not include.
     */
    private fun TestHost.lastFrame(): JSONObject? =
        BrideRiaEngine::class.java.getDeclaredField("lastFrame").apply { isAccessible = true }.get(engine) as JSONObject?

    /** Makes the Room API refuse this host's token until the returned block puts it back. */
    private fun TestHost.suspendToken(): () -> Unit {
        // The !! fails the test if the stub holds no such token; the removed grant is kept so it
        // can be put back unchanged.
        val grant = synchronized(stub) { stub.tokens.remove(params.token)!! }
        return { synchronized(stub) { stub.tokens[params.token] = grant } }
    }

    @Test
    fun strokesReachTheOtherEngineAndLateJoiners() {
        // The two IM ends are linked, so each engine receives the other's messages.
        val (imA, imB) = InMemoryIm.pair()
        val a = startedHost(stub, userId = "alice", imTransport = imA)
        val b = startedHost(stub, userId = "bob", imTransport = imB)
        a.drag(100f to 100f, 200f to 200f)
        a.drag(100f to 300f, 200f to 400f) // drawn while the first POST ops is in flight
        b.waitUntil(what = "strokes on B") { b.strokeIds() == a.strokeIds() && a.strokeIds().size == 2 }
        // A pending count of 0 and two stored ops show that both posts were acknowledged,
        // including the one sent while the first was in flight.
        a.waitUntil(what = "acked by the Room API") { a.engine.pendingSyncOpsCount == 0 && stub.room("room-1").ops.size == 2 }

        // A stroke in progress shows on the other engine before it ends.
        val t = android.os.SystemClock.uptimeMillis()
        // No UP is sent yet, so the stroke is still in progress and A can see it only as a shape
        // in the preview layer.
        b.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
        b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, 350f, 320f, 0))
        a.waitUntil(what = "live stroke on A") {
            val preview = a.lastFrame()?.getJSONArray("layers")?.let { layers ->
                (0 until layers.length()).map { layers.getJSONObject(it) }.firstOrNull { it.getString("type") == "preview" }
            }
            (preview?.getJSONArray("shapes")?.length() ?: 0) > 0
        }
        b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, 350f, 320f, 0))
        a.waitUntil(what = "B's stroke on A") { a.strokeIds().size == 3 && stub.room("room-1").ops.size == 3 }

        // Started without an IM end, the joiner gets all three strokes from the room history.
        val late = startedHost(stub, userId = "carol")
        late.waitUntil(what = "history on the late joiner") { late.strokeIds().toSet() == a.strokeIds().toSet() }
        listOf(a, b, late).forEach { it.engine.destroy() }
    }

    @Test
    fun checkpointClaimsNoOpItsEngineLacks() {
        val saga = startedHost(stub, userId = "saga")
        val emil = startedHost(stub, userId = "emil")
        emil.drag(300f to 300f, 400f to 400f)
        // True once the host's single stroke id appears in the room's stored checkpoint.
        fun inCheckpoint(host: TestHost) = host.strokeIds().singleOrNull()?.let { stub.room("room-1").checkpoint.toString().contains(it) } == true
        emil.waitUntil(what = "emil's checkpoint") { inCheckpoint(emil) }
        // Saga has not applied emil's op, which lies before its own on the server.
        saga.drag(100f to 100f, 200f to 200f)
        saga.waitUntil(what = "saga's checkpoint") { inCheckpoint(saga) }

        // The joiner must see both strokes, even though the later checkpoint came from an engine
        // that had not applied the earlier op.
        val late = startedHost(stub, userId = "nils")
        late.waitUntil(what = "both strokes on the joiner") { late.strokeIds().toSet() == (saga.strokeIds() + emil.strokeIds()).toSet() }
        listOf(saga, emil, late).forEach { it.engine.destroy() }
    }

    @Test
    fun undoTakesBackOnlyThisEnginesChange() {
        val (imA, imB) = InMemoryIm.pair()
        val a = startedHost(stub, userId = "alice", imTransport = imA)
        val b = startedHost(stub, userId = "bob", imTransport = imB)
        a.drag(100f to 100f, 200f to 200f)
        b.waitUntil(what = "A's stroke on B") { b.strokeIds().size == 1 }
        b.drag(300f to 300f, 400f to 400f)
        a.waitUntil(what = "B's stroke on A") { a.strokeIds().size == 2 }
        // On B the first id is A's stroke and the second is B's; the names are from A's side.
        val (mine, theirs) = b.strokeIds()

        // Undo on A removes only A's stroke, on both engines.
        a.engine.undo()
        listOf(a, b).forEach { it.waitUntil(what = "undo") { it.strokeIds() == listOf(theirs) } }
        a.engine.redo()
        listOf(a, b).forEach { it.waitUntil(what = "redo") { it.strokeIds().toSet() == setOf(mine, theirs) } }
        a.engine.destroy()
        b.engine.destroy()
    }

    @Test
    fun syncDataThroughTheHostWithoutTransport() {
        val a = startedHost(stub, userId = "alice")
        val b = startedHost(stub, roomId = "room-2", userId = "bob")
        // A's posts are refused, so B, which is in another room, gets A's ops only as DK_SYNCDATA
        // payloads passed on by the host.
        val restore = a.suspendToken()
        a.drag(100f to 100f, 200f to 200f)
        a.waitUntil(what = "sync data") { a.payloads("DK_SYNCDATA").any { it["schema_version"] == 1 } }
        a.payloads("DK_SYNCDATA").forEach { b.engine.addSyncData(it) }
        b.waitUntil(what = "applied on B") { b.strokeIds() == a.strokeIds() }

        // The Room API refused the op, so it waits for an ack.
        a.waitUntil(what = "pending op") { a.engine.pendingSyncOpsCount == 1 }
        // Handing A its own envelope as an ack clears its pending op.
        a.engine.addAckData(a.payloads("DK_SYNCDATA").first { it["schema_version"] == 1 })
        a.waitUntil(what = "ack") { a.engine.pendingSyncOpsCount == 0 }
        restore()

        // Input that is not an envelope gives a DK_WARNING with code 1.
        b.engine.addSyncData("not an envelope")
        assertEquals(1, b.payloads("DK_WARNING").last()["code"])
        a.engine.destroy()
        b.engine.destroy()
    }

    @Test
    fun syncControls() {
        val a = startedHost(stub, userId = "alice")
        val e = a.engine
        a.waitForEvent("DK_HISTROYDATA_SYNCCOMPLETED")
        val firstSync = e.getSyncTime()
        assertEquals(a.payloads("DK_HISTROYDATA_SYNCCOMPLETED").single()["syncTime"], firstSync)
        assertTrue(e.isDataSyncEnable)
        e.setSyncFps(500)

        // While sync is off, local ops are not queued.
        e.isDataSyncEnable = false
        // With sync off, the stroke is drawn locally but neither queued nor posted.
        a.drag(10f to 10f, 50f to 50f)
        a.waitUntil(what = "local stroke") { a.strokeIds().size == 1 }
        a.settle()
        assertEquals(0, e.pendingSyncOpsCount)
        assertTrue(stub.room("room-1").ops.isEmpty())
        e.isDataSyncEnable = true

        // A refused op stays pending until syncAndReload sends it with the reload.
        val restore = a.suspendToken()
        a.drag(100f to 100f, 200f to 200f)
        a.waitUntil(what = "pending") { e.pendingSyncOpsCount == 1 }
        restore()
        // syncAndReload posts the pending op as part of a sync-reload request and updates the sync
        // time.
        e.syncAndReload()
        a.waitUntil(what = "reload") { e.pendingSyncOpsCount == 0 && stub.room("room-1").ops.size == 1 }
        a.waitUntil(what = "sync time") { e.getSyncTime() != firstSync }
        assertTrue("POST sync-reload" in stub.room("room-1").requests)

        val restoreAgain = a.suspendToken()
        a.drag(300f to 300f, 350f to 350f)
        a.waitUntil(what = "pending again") { e.pendingSyncOpsCount == 1 }
        // Clearing the outbox drops the pending op without sending it.
        e.clearLocalSyncOutbox()
        a.waitUntil(what = "outbox cleared") { e.pendingSyncOpsCount == 0 }
        restoreAgain()

        // History handed in by the host is drawn.
        val env = JSONObject().put("schema_version", 1).put("seq", 1).put("board_id", e.getCurrentBoard()).put("user_id", "zoe")
            .put("client_id", "zoe").put("ts", 1).put("op_id", "zoe-1").put("server_seq", 99)
            .put("op", JSONObject().put("type", "add_shape").put("shape", JSONObject().put("id", "zoe-shape").put("type", "rect")
                .put("bounds", JSONObject().put("x", 1).put("y", 1).put("width", 5).put("height", 5))))
        // An add_shape op from another user for the current board is drawn when passed in as
        // history.
        e.renderHistoryData(JSONArray().put(env))
        a.waitUntil(what = "history") { "zoe-shape" in a.strokeIds() }
        e.destroy()
    }

    @Test
    fun outboxAndCheckpointsSurviveTheEngine() {
        val a = startedHost(stub, userId = "alice")
        a.drag(10f to 10f, 60f to 60f)
        // A stroke leads to a server checkpoint that holds it, and to a local checkpoint row for
        // this room and user.
        a.waitUntil(what = "checkpoint") { stub.room("room-1").checkpoint != null }
        val checkpoint = stub.room("room-1").checkpoint!!
        assertTrue(checkpoint.getJSONObject("boards").toString().contains(a.strokeIds().single()))
        a.waitUntil(what = "local checkpoint") {
            WorkspaceCheckpointDbHelper(a.activity).load("room-1", "alice")?.workspaceJson?.contains(a.strokeIds().single()) == true
        }

        // The token is not put back, so the op stays in the stored outbox past destroy; a new
        // engine for the same room and user resends it, drains the outbox and draws the stroke.
        a.suspendToken()
        a.drag(100f to 100f, 200f to 200f)
        val unsent = a.strokeIds().last()
        a.waitUntil(what = "stored in the outbox") { SyncOutboxDbHelper(a.activity).listPending("room-1", "alice").size == 1 }
        a.engine.destroy()

        val again = startedHost(stub, userId = "alice")
        again.waitUntil(what = "resent op") { stub.room("room-1").ops.any { it.toString().contains(unsent) } }
        again.waitUntil(what = "outbox drained") { SyncOutboxDbHelper(again.activity).listPending("room-1", "alice").isEmpty() }
        again.waitUntil(what = "pending op drawn") { unsent in again.strokeIds() }
        again.engine.destroy()
    }
}
