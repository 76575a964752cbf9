/*
 * Runs a host app under Robolectric against a local Room API stub. The activity builds a board
 * view fixed at 800 by 600 pixels and joins a room with a token from the stub. The test then draws
 * a pen stroke and writes a text through real touch events, renders the view into a PNG and reads
 * the board state back. The activity must be set up before join is called, because join attaches
 * the engine to the view that onCreate built. The test drains the main looper after each phase so
 * that queued engine work has run before the next step.
 */
package io.brideria.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import io.brideria.BrideRia
import io.brideria.BrideRiaConstants.ToolType
import io.brideria.BrideRiaEngine
import io.brideria.BrideRiaInitParams
import io.brideria.BrideRiaView
import io.brideria.stubs.RoomApiStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The host app: its layout is a FrameLayout holding a BrideRiaView. */
class HostActivity : Activity() {
    /**
     * Set in onCreate, so it exists before join is called.
     */
    lateinit var board: BrideRiaView
    /**
     * Set only by join; reading it earlier throws because the property is lateinit.
     */
    lateinit var engine: BrideRiaEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        board = BrideRiaView(this)
        // The fixed 800 by 600 size bounds the touch coordinates used by the test.
        setContentView(FrameLayout(this).apply { addView(board, FrameLayout.LayoutParams(800, 600)) })
    }

    fun join(params: BrideRiaInitParams) {
        // Events are only printed; the listener receives the event type and its payload array.
        engine = BrideRia.createEngine(this, params) { type, payload -> println("event $type ${payload.toList()}") }
        // Attaching needs the view built in onCreate, so join must follow activity setup.
        engine.attachView(board)
    }
}

/** Runs the host app where Android runs here (Robolectric): `mvn -B test -Dtest=HostAppExample`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostAppExample {
    /**
     * Idles the main looper every 10 ms for the given wall-clock time, because engine work posted
     * to the main thread runs only when the looper is drained.
     */
    private fun runLooper(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Every event shares the gesture's down time, so DOWN, MOVE and UP form one gesture; each
     * event is one pointer with no meta state.
     */
    private fun touch(view: BrideRiaView, action: Int, x: Float, y: Float, down: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun run() {
        // `use` closes the stub when the block ends, including on failure.
        RoomApiStub().use { roomApi ->
            val token = roomApi.issueToken("demo-app", "demo-room", "teacher")
            // setup drives the activity through create, start and resume, so onCreate has already
            // built the board.
            val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            // Lays out the decor view so the board gets its 800 by 600 size before the engine or
            // the screenshot reads it.
            activity.window.decorView.layout(0, 0, 800, 600)
            activity.join(
                BrideRiaInitParams(
                    id = "demo-board", roomId = "demo-room", appid = "demo-app", userId = "teacher", token = token,
                    config = mapOf("customServerConfig" to mapOf("serverHost" to roomApi.baseUrl)),
                ),
            )
            // Gives the room start time to progress before any input is sent.
            runLooper(1_500)
            val engine = activity.engine
            val board = activity.board

            // A pen stroke drawn by touch.
            engine.setBrushColor("#16a34a")
            engine.setBrushThin(60)
            val down = SystemClock.uptimeMillis()
            touch(board, MotionEvent.ACTION_DOWN, 120f, 420f, down)
            // Twelve moves step 45 px right and 22 px up, with a wobble of 0, 12 or 24 px from i %
            // 3; at i = 12 the point is (660, 156), and UP ends near it at (660, 160).
            for (i in 1..12) touch(board, MotionEvent.ACTION_MOVE, 120f + i * 45f, 420f - i * 22f + (i % 3) * 12f, down)
            touch(board, MotionEvent.ACTION_UP, 660f, 160f, down)
            runLooper(500)

            // A text written through the text tool.
            engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_TEXT)
            engine.setTextSize(640)
            val tap = SystemClock.uptimeMillis()
            touch(board, MotionEvent.ACTION_DOWN, 140f, 80f, tap)
            // The tap is expected to place an EditText beside the board in its parent FrameLayout,
            // so the first EditText child is the text input.
            val input = (board.parent as FrameLayout).let { root -> (0 until root.childCount).map(root::getChildAt).filterIsInstance<EditText>().first() }
            input.setText("Hello, board")
            // The Done action commits the typed text as a board element.
            input.onEditorAction(EditorInfo.IME_ACTION_DONE)
            // Switching back to the pen keeps later taps from opening another text box.
            engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_PEN)
            runLooper(1_000)

            // Renders the view at its laid-out size; createBitmap throws on a zero width or
            // height, which is why the layout step comes first.
            val screenshot = Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)
            board.draw(Canvas(screenshot))
            // The relative path resolves against the process working directory.
            val file = File("target/example-board.png")
            file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${file.absolutePath}")

            // A second board, then the state read back.
            engine.addBoard(mapOf("needSwitch" to false))
            runLooper(500)
            println("boards ${engine.getBoardList()} current ${engine.getCurrentBoard()}")
            println("tool ${engine.getToolType()} selection ${engine.getSelectedElementIds()}")
            // Destroys the engine while the stub is still open, since `use` closes the stub right
            // after.
            engine.destroy()
        }
    }
}
