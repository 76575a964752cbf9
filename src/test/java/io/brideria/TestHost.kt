/*
 * Builds the test harness around the engine: TestHost creates an Activity, lays a BrideRiaView out
 * at a fixed size and records every engine event. Extension functions drive touches, read the
 * exported document and wait for round trips. startedHost is the usual entry: it gets a token from
 * the Room API stub, points the engine at the stub, attaches the view and waits for DK_INIT and a
 * first board. All waiting goes through waitUntil, which runs the Robolectric main looper so that
 * posted work, InMemoryIm deliveries included, gets done.
 */
package io.brideria

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A host app's part in tests: an Activity whose FrameLayout holds a BrideRiaView. */
class TestHost(
    val params: BrideRiaInitParams,
    width: Int = 800,
    height: Int = 600,
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity)
    val view = BrideRiaView(activity)
    /**
     * Filled by the engine callback; readers below copy it while holding its lock.
     */
    val events: MutableList<Pair<String, Array<out Any?>>> = java.util.Collections.synchronizedList(mutableListOf())
    val engine: BrideRiaEngine

    init {
        root.addView(view, FrameLayout.LayoutParams(width, height))
        activity.setContentView(root, ViewGroup.LayoutParams(width, height))
        // Measured and laid out before the engine exists, so the view already has its full size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        // Each callback is stored as a pair of type and payload array.
        engine = BrideRia.createEngine(activity, params) { type, payload -> events.add(type to payload) }
    }

    fun names(): List<String> = synchronized(events) { events.map { it.first } }

    /**
     * Takes only each event's first payload argument, and only when it is a Map; events of the
     * type with any other first argument are skipped.
     */
    @Suppress("UNCHECKED_CAST")
    fun payloads(type: String): List<Map<String, Any?>> =
        synchronized(events) { events.filter { it.first == type }.mapNotNull { it.second.firstOrNull() as? Map<String, Any?> } }

    /** Runs the main looper until [done] holds or the time runs out. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each pass runs queued main-looper work, checks the condition and sleeps 10 ms; on
            // timeout, the failure message lists every event name seen.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; events: ${names()}")
    }

    fun waitForEvent(type: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs, type) { type in names() }

    fun visibleTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // An invisible or gone view hides its whole subtree.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}

/** Dispatches one finger's gesture through [points] to the view, as a touch screen would. */
fun TestHost.drag(vararg points: Pair<Float, Float>) {
    // Every event shares this down time. Moves are 16 ms apart and the up follows the last of
    // them: three points give down at 0, moves at 16 and 32, and up at 48. A single point gives
    // the up at 16, at the same spot.
    val down = android.os.SystemClock.uptimeMillis()
    fun send(action: Int, p: Pair<Float, Float>, t: Long) {
        val ev = android.view.MotionEvent.obtain(down, down + t, action, p.first, p.second, 0)
        view.dispatchTouchEvent(ev)
        ev.recycle()
    }
    send(android.view.MotionEvent.ACTION_DOWN, points.first(), 0)
    points.drop(1).forEachIndexed { i, p -> send(android.view.MotionEvent.ACTION_MOVE, p, 16L * (i + 1)) }
    send(android.view.MotionEvent.ACTION_UP, points.last(), 16L * points.size)
}

/** A host whose engine has made its cloud start against [stub]. */
fun startedHost(
    stub: io.brideria.stubs.RoomApiStub,
    roomId: String = "room-1",
    userId: String = "alice",
    config: Map<String, Any?> = emptyMap(),
    imTransport: BrideRiaImTransport? = null,
): TestHost {
    val token = stub.issueToken("app-1", roomId, userId)
    val host = TestHost(
        BrideRiaInitParams(
            id = "board-$userId", roomId = roomId, appid = "app-1", userId = userId, token = token,
            config = mapOf("customServerConfig" to mapOf("serverHost" to stub.baseUrl)) + config, imTransport = imTransport,
        ),
    )
    host.engine.attachView(host.view)
    host.waitForEvent("DK_INIT")
    // DK_INIT alone is not enough, because the board list fills in only with the first frame.
    host.waitUntil(what = "first frame") { host.engine.getBoardList().isNotEmpty() }
    return host
}

/** The shapes on the engine's current board, read from its exported document. */
fun TestHost.shapes(): List<org.json.JSONObject> {
    // exportData must not be null here; the current board is looked up by current_board_id.
    val doc = org.json.JSONObject(engine.exportData()!!)
    val shapes = doc.getJSONObject("boards").getJSONObject(doc.getString("current_board_id")).getJSONArray("shapes")
    return (0 until shapes.length()).map { shapes.getJSONObject(it) }
}

/** Waits until every event sent so far has come back in a frame (the laser size is the marker). */
fun TestHost.settle() {
    // The marker always differs from the current size, so the wait can't pass before the change
    // has gone round: 37 becomes 38, and any other size becomes 37.
    val marker = if (engine.getLaserSize() == 37) 38 else 37
    engine.setLaserSize(marker)
    waitUntil(what = "settle") { engine.getLaserSize() == marker }
}

/** An in-memory IM channel, as a host app would hand in; it delivers on the main thread. */
class InMemoryIm : BrideRiaImTransport {
    var peer: InMemoryIm? = null
    val received: MutableList<Any> = java.util.Collections.synchronizedList(mutableListOf())
    private var handler: ((Any) -> Unit)? = null
    private val main = android.os.Handler(android.os.Looper.getMainLooper())

    override fun send(payload: Any) {
        // Without a peer, the payload is dropped.
        val target = peer ?: return
        // Delivery is posted, so it lands only when the main looper runs; received is filled
        // before the handler is called, even when no handler has been set.
        main.post {
            target.received += payload
            target.handler?.invoke(payload)
        }
    }

    override fun onMessage(handler: (Any) -> Unit) {
        // A later call replaces the earlier handler.
        this.handler = handler
    }

    companion object {
        fun pair(): Pair<InMemoryIm, InMemoryIm> {
            val a = InMemoryIm()
            val b = InMemoryIm()
            a.peer = b
            b.peer = a
            return a to b
        }
    }
}
