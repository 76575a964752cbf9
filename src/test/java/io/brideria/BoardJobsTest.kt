/*
 * Tests a single engine attached to a view under Robolectric, covering board work end to end. The
 * areas are moving the view, drawing with each tool, pinch and pan, style setters and their
 * limits, the text overlay, undo and selection, multiple boards with init config, and export and
 * import. Each test builds a host against a local Room API stub and sends touch events through
 * drags or a hand-built pinch. Because engine work finishes asynchronously, it then polls the
 * shape list or the recorded events. Each test destroys its engines, and the stub is closed after
 * every test.
 */
package io.brideria

import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import io.brideria.BrideRiaConstants.ToolType
import io.brideria.stubs.RoomApiStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own stub, which stop
     * closes afterwards.
     */
    private val stub = RoomApiStub()

    @After
    fun stop() = stub.close()

    @Test
    fun viewLifecycle() {
        val host = startedHost(stub)
        val engine = host.engine
        // Counted before the engine moves to another view, so the test can see the engine's
        // overlay views leave this root.
        val overlaysBefore = host.root.childCount
        host.root.layout(0, 0, 640, 480)
        host.view.layout(0, 0, 640, 480)
        // Polls until the exported viewport width matches the new 640 px layout, which shows that
        // the resize reached the engine.
        host.waitUntil(what = "viewport resize") { JSONObject(engine.exportData()!!).getJSONObject("viewport").getDouble("width") == 640.0 }

        val second = BrideRiaView(host.activity)
        val otherRoot = FrameLayout(host.activity).apply { addView(second, FrameLayout.LayoutParams(300, 200)) }
        // Attaching to a second view is expected to move the overlays into that view's parent. The
        // old root then loses children, and the new root holds more than the view alone.
        engine.attachView(second)
        assertTrue(engine.isAttachedTo(second))
        assertTrue(host.root.childCount < overlaysBefore)
        assertTrue(otherRoot.childCount > 1)
        engine.detachView()
        assertFalse(engine.hasAttachedView())
        engine.destroy()
        // After destroy, the last event recorded is DK_DESTROY.
        assertEquals("DK_DESTROY", host.names().last())
    }

    @Test
    fun drawingByTouchWithEachTool() {
        val host = startedHost(stub)
        val engine = host.engine
        // Three touch points make one path whose point list holds exactly those three points.
        host.drag(100f to 100f, 150f to 120f, 200f to 140f)
        host.waitUntil(what = "pen stroke") { host.shapes().size == 1 }
        assertEquals("path", host.shapes()[0].getString("type"))
        assertEquals(3, host.shapes()[0].getJSONArray("points").length())

        engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_HIGHLIGHTER)
        // The highlighter also makes a path shape, which is told apart only by its tool field.
        host.drag(100f to 300f, 200f to 300f)
        engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_RECT)
        host.drag(400f to 100f, 500f to 200f)
        host.waitUntil(what = "highlighter and rect") { host.shapes().size == 3 }
        assertEquals(listOf("path", "path", "rect"), host.shapes().map { it.getString("type") })
        assertEquals("highlighter", host.shapes()[1].getString("tool"))

        engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_RECT_SELECT)
        // The selection drag encloses the rect drawn from (400, 100) to (500, 200) with 10 px to
        // spare on each side, so only the rect is selected.
        host.drag(390f to 90f, 510f to 210f)
        host.waitUntil(what = "selection") { engine.getSelectedElementIds() == listOf(host.shapes()[2].getString("id")) }

        engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_LASER)
        // The laser drag leaves no shape; the eraser drag over (150, 120), a point of the pen
        // stroke, removes one shape, so three become two.
        host.drag(10f to 10f, 20f to 20f)
        engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_ERASER)
        host.drag(150f to 120f, 150f to 121f)
        host.waitUntil(what = "erasure") { host.shapes().size == 2 }

        // Nothing is drawn while drawing is switched off.
        engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_PEN)
        // With drawing off, the pen drag must add nothing; settle lets any queued work finish
        // before the count is checked.
        engine.setDrawEnable(false)
        assertFalse(engine.isDrawEnable())
        host.drag(600f to 400f, 650f to 450f)
        engine.setDrawEnable(true)
        host.settle()
        assertEquals(2, host.shapes().size)
        engine.destroy()
    }

    @Test
    fun drawingWaitsForHistory() {
        val token = stub.issueToken("app-1", "room-1", "alice")
        // Built by hand rather than started, so the view is attached while the room start is still
        // running.
        val host = TestHost(BrideRiaInitParams("b", "room-1", "app-1", "alice", token, config = mapOf("customServerConfig" to mapOf("serverHost" to stub.baseUrl))))
        host.engine.attachView(host.view)
        // Drawing stays off until the history has loaded.
        assertFalse(host.engine.isDrawEnable())
        // A drag made before DK_INIT is dropped, not queued: after init the board is still empty.
        host.drag(10f to 10f, 40f to 40f)
        host.waitForEvent("DK_INIT")
        assertTrue(host.engine.isDrawEnable())
        assertTrue(host.shapes().isEmpty())
        host.engine.destroy()
    }

    /**
     * Sends a two-finger pinch centred at (400, 300). The fingers start at x = 400 ± from and move
     * in ten steps, 20 ms apart, to 400 ± to, then lift. For example, from 50 to 200 the fingers
     * start at 350 and 450, reach ±125 at step 5, and end at 200 and 600.
     */
    private fun pinch(host: TestHost, from: Float, to: Float) {
        val t0 = android.os.SystemClock.uptimeMillis()
        fun ev(action: Int, t: Long, xs: List<Float>): MotionEvent {
            // Pointer ids equal the list index, so each finger keeps its id across all events.
            val props = xs.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }.toTypedArray()
            val coords = xs.map { x -> MotionEvent.PointerCoords().apply { this.x = x; y = 300f; pressure = 1f; size = 1f } }.toTypedArray()
            return MotionEvent.obtain(t0, t0 + t, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        val c = 400f
        host.view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, listOf(c - from)))
        // The second finger goes down as pointer index 1, which is encoded in the action's
        // pointer-index bits.
        host.view.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, listOf(c - from, c + from)))
        for (i in 1..10) {
            val half = from + (to - from) * i / 10
            host.view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 10L + 20 * i, listOf(c - half, c + half)))
        }
        // Pointer 1 lifts first, then ACTION_UP lifts the last finger.
        host.view.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240, listOf(c - to, c + to)))
        host.view.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 250, listOf(c - to)))
    }

    @Test
    fun pinchZoomAndPan() {
        val host = startedHost(stub)
        val engine = host.engine
        engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_ZOOM_DRAG)
        pinch(host, 50f, 200f)
        host.settle()
        // 100 is the starting scale, so spreading the fingers must raise it.
        assertTrue(engine.getBoardScale() > 100)
        assertTrue("DK_BOARD_SCALE_CHANGE" in host.names())
        // The world point under the focus stays: the first finger's pan ends with the pinch.
        assertEquals(400f, (400 - engine.getBoardScroll()["x"]!!) * 100f / engine.getBoardScale(), 2f)

        // With the zoom tool, a one-finger drag pans: a move of (+40, +30) must add exactly that
        // to the scroll, even while zoomed.
        val scrolled = engine.getBoardScroll()
        host.drag(300f to 300f, 340f to 330f)
        host.waitUntil(what = "pan") { engine.getBoardScroll() != scrolled }
        assertEquals(scrolled["x"]!! + 40, engine.getBoardScroll()["x"])
        assertEquals(scrolled["y"]!! + 30, engine.getBoardScroll()["y"])
        // Under the pen, a two-finger gesture draws nothing.
        engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_PEN)
        // Under the pen, the two-finger gesture must not leave a stroke from either finger.
        pinch(host, 50f, 100f)
        host.settle()
        assertTrue(host.shapes().isEmpty())
        engine.destroy()

        // With enableScaleTool false, the same pinch must leave the scale at 100.
        val locked = startedHost(stub, config = mapOf("authConfig" to mapOf("enableScaleTool" to false)))
        locked.engine.setToolType(ToolType.BRIDERIA_TOOL_TYPE_ZOOM_DRAG)
        pinch(locked, 50f, 200f)
        locked.settle()
        assertEquals(100, locked.engine.getBoardScale())
        locked.engine.destroy()
    }

    @Test
    fun toolsAndStylesRoundTrip() {
        val host = startedHost(stub)
        val e = host.engine
        // OVAL is read back as RECT with oval draw mode 1, and the later drag makes an ellipse, so
        // the oval draws through the rect tool.
        e.setToolType(ToolType.BRIDERIA_TOOL_TYPE_OVAL)
        e.setBrushColor("#00ff00")
        // 150 is read back as 100, so brush thickness is capped at 100.
        e.setBrushThin(150)
        e.setBrushThinMode(1)
        e.setHighlighterColor("#00ffff")
        e.setLineStyle(2)
        // The graph style is read back with roughness 7 lowered to 2 and roundness true stored as
        // 1; the other keys keep their values.
        e.setGraphStyle(mapOf("color" to "#111111", "thin" to 20, "fillEnabled" to true, "lineStyle" to 1, "fillStyle" to 1,
            "roughness" to 7, "roundness" to true, "fillColor" to "#222222", "arrowEnd" to true))
        e.setOvalDrawMode(1)
        e.setEraserSize(30)
        e.setPiecewiseErasureEnable(false)
        e.enablePenAutoFit()
        // Mode 5 is read back as 1.
        e.setPenAutoFittingMode(5)
        e.setPerfectFreehandEnable(false)
        e.setTextColor("#333333")
        // Text size 0 is read back as 1, and line height 0.2 as 0.5, so both have lower bounds.
        e.setTextSize(0)
        e.setTextStyle(3)
        e.setTextFontFamily("serif")
        e.setTextLineHeight(0.2f)
        // Waits for queued work before any getter is read.
        host.settle()
        assertEquals(ToolType.BRIDERIA_TOOL_TYPE_RECT, e.getToolType())
        assertEquals("#00ff00", e.getBrushColor())
        assertEquals(100, e.getBrushThin())
        assertEquals(1, e.getBrushThinMode())
        assertEquals("#00ffff", e.getHighlighterColor())
        assertEquals(2, e.getLineStyle())
        assertEquals(mapOf("color" to "#111111", "thin" to 20, "fillColor" to "#222222", "fillEnabled" to true, "lineStyle" to 1,
            "fillStyle" to 1, "roughness" to 2, "roundness" to 1, "arrowEnd" to true), e.getGraphStyle())
        assertEquals(1, e.getOvalDrawMode())
        assertEquals(30, e.getEraserSize())
        assertFalse(e.isPiecewiseErasureEnable())
        assertTrue(e.isPenAutoFitEnable())
        assertEquals(1, e.getPenAutoFittingMode())
        assertFalse(e.getPerfectFreehandEnable())
        assertEquals("#333333", e.getTextColor())
        assertEquals(1, e.getTextSize())
        assertEquals(3, e.getTextStyle())
        assertEquals("serif", e.getTextFontFamily())
        assertEquals(0.5f, e.getTextLineHeight(), 0.001f)
        // Piece erasure is mode 1 of BrideRiaEraserMode.
        e.setPiecewiseErasureEnable(true)
        // Both flags must toggle back, not only hold their first values.
        e.setPenAutoFitEnable(false)
        host.settle()
        assertTrue(e.isPiecewiseErasureEnable())
        assertFalse(e.isPenAutoFitEnable())
        // The oval sub-tool draws an ellipse.
        host.drag(100f to 100f, 200f to 160f)
        host.waitUntil(what = "ellipse") { host.shapes().size == 1 }
        assertEquals("ellipse", host.shapes()[0].getString("type"))
        e.destroy()
    }

    private fun overlay(host: TestHost): EditText? =
        (0 until host.root.childCount).map { host.root.getChildAt(it) }.filterIsInstance<EditText>().firstOrNull()

    @Test
    fun textToolOpensTheOverlayAndCommits() {
        val host = startedHost(stub)
        val e = host.engine
        e.setToolType(ToolType.BRIDERIA_TOOL_TYPE_TEXT)
        e.setTextValue("")
        // A one-point drag is a tap; under the text tool it opens an EditText overlay in the host
        // root.
        host.drag(200f to 200f)
        val first = overlay(host)!!
        first.setText("Hello")
        first.onEditorAction(EditorInfo.IME_ACTION_DONE)
        host.waitUntil(what = "text") { host.shapes().any { it.optString("content") == "Hello" } }
        // Committing removes the overlay.
        assertTrue(overlay(host) == null)

        // A tap on the text edits it.
        host.drag(205f to 205f)
        // A tap just inside the text opens the overlay prefilled with that text's content, and
        // Done updates the same shape instead of adding one.
        val editing = overlay(host)!!
        assertEquals("Hello", editing.text.toString())
        editing.setText("Hello!")
        editing.onEditorAction(EditorInfo.IME_ACTION_DONE)
        host.waitUntil(what = "update") { host.shapes().single().optString("content") == "Hello!" }

        // Blank input cancels, and setNextTextInput opens the overlay with the given value.
        e.setNextTextInput(mapOf("x" to 400, "y" to 400, "value" to "  "))
        // A whitespace-only value is cancelled on Done, so the board keeps its single shape.
        overlay(host)!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val statuses = host.payloads("DK_TEXT_ELEMENT_STATUS_CHANGED").map { it["status"] }
        // Each opening emits editing, and each close emits committed or cancelled, in that order.
        assertEquals(listOf("editing", "committed", "editing", "committed", "editing", "cancelled"), statuses)
        host.settle()
        assertEquals(1, host.shapes().size)
        e.destroy()
    }

    @Test
    fun historyAndSelection() {
        val host = startedHost(stub)
        val e = host.engine
        host.drag(100f to 100f, 200f to 200f)
        // Waits on the latest can-undo event, because the flag arrives after the stroke.
        host.waitUntil(what = "can undo") { host.payloads("DK_OPERATE_CANUNDO_STATUS_CHANGED").lastOrNull()?.get("enable") == true }
        val id = host.shapes().single().getString("id")
        e.undo()
        // Undo removes the stroke and also turns can-redo on.
        host.waitUntil(what = "undo") { host.shapes().isEmpty() && host.payloads("DK_OPERATE_CANREDO_STATUS_CHANGED").last()["enable"] == true }
        e.redo()
        host.waitUntil(what = "redo") { host.shapes().size == 1 }

        e.autoSelectedElement(id)
        host.waitUntil(what = "selected") { e.getSelectedElementIds() == listOf(id) }
        assertEquals(listOf(id), host.payloads("DK_SELECTED_ELEMENTS").last()["ids"])
        // Copying appends a second shape and moves the selection to the copy.
        e.copyElementsByIds(listOf(id))
        host.waitUntil(what = "copy") { host.shapes().size == 2 && e.getSelectedElementIds() != listOf(id) }
        assertEquals(listOf(host.shapes()[1].getString("id")), e.getSelectedElementIds())
        e.cancelSelect()
        host.waitUntil(what = "cancel select") { e.getSelectedElementIds().isEmpty() }

        // clearWithUndo can be undone, which brings both shapes back; clear ends with can-undo
        // false.
        e.clearWithUndo()
        host.waitUntil(what = "clear with undo") { host.shapes().isEmpty() }
        e.undo()
        host.waitUntil(what = "undo clear") { host.shapes().size == 2 }
        e.clear()
        host.waitUntil(what = "clear") { host.shapes().isEmpty() && host.payloads("DK_OPERATE_CANUNDO_STATUS_CHANGED").last()["enable"] == false }
        e.destroy()
    }

    @Test
    fun boardsAndInitConfig() {
        // brushColor in styleConfig also sets the graph style colour, and scaleRange bounds later
        // scale changes to 50..300.
        val host = startedHost(stub, config = mapOf("scaleRange" to listOf(50, 300), "ratio" to "4:3", "boardScale" to 150,
            "styleConfig" to mapOf("brushThin" to 12, "brushColor" to "#123456"), "toolType" to ToolType.BRIDERIA_TOOL_TYPE_HIGHLIGHTER))
        val e = host.engine
        host.settle()
        assertEquals("4:3", e.getBoardRatio())
        assertEquals(150, e.getBoardScale())
        assertEquals(12, e.getBrushThin())
        assertEquals("#123456", e.getBrushColor())
        assertEquals("#123456", e.getGraphStyle()["color"])
        assertEquals(ToolType.BRIDERIA_TOOL_TYPE_HIGHLIGHTER, e.getToolType())

        val first = e.getCurrentBoard()
        // addBoard returns the new board id, and needSwitch true makes that board current.
        val added = e.addBoard(mapOf("needSwitch" to true))
        host.waitUntil(what = "add board") { e.getCurrentBoard() == added }
        assertEquals(listOf(first, added), e.getBoardList())
        assertEquals(added, host.payloads("DK_ADDBOARD").single()["boardId"])
        e.prevBoard()
        host.waitUntil(what = "prev") { e.getCurrentBoard() == first }
        e.nextBoard()
        host.waitUntil(what = "next") { e.getCurrentBoard() == added }
        e.gotoBoard(first)
        host.waitUntil(what = "goto") { e.getCurrentBoard() == first }
        assertEquals(4, host.payloads("DK_GOTOBOARD").size)
        e.setBoardRemark(added, "notes")
        e.setBoardRatio("16:9")
        // 1000 is above the configured maximum of 300, so the scale is read back as 300.
        e.setBoardScale(1000)
        e.setBoardScroll(10, 20)
        // Deleting the board removes it from the list and emits exactly one DK_DELETEBOARD.
        e.deleteBoard(added)
        host.waitUntil(what = "delete") { e.getBoardList() == listOf(first) }
        assertEquals(added, host.payloads("DK_DELETEBOARD").single()["boardId"])
        assertEquals("16:9", e.getBoardRatio())
        assertEquals(300, e.getBoardScale())
        assertEquals(mapOf("x" to 10, "y" to 20), e.getBoardScroll())
        assertTrue("DK_BOARD_SCROLL_CHANGED" in host.names())
        assertEquals(mapOf("width" to 800, "height" to 600), e.getBoardClientSize())

        host.drag(100f to 100f, 120f to 120f)
        host.waitUntil(what = "stroke") { host.shapes().size == 1 }
        // reset empties the board.
        e.reset()
        host.waitUntil(what = "reset") { host.shapes().isEmpty() }
        e.destroy()
    }

    @Test
    fun exportAndImport() {
        val a = startedHost(stub)
        a.drag(100f to 100f, 200f to 150f)
        a.engine.addBoard(null)
        a.waitUntil(what = "board") { a.engine.getBoardList().size == 2 }
        a.engine.setBoardRemark(a.engine.getCurrentBoard(), "second")
        a.settle()
        // The export carries the boards, their remarks and the shapes.
        val doc = a.engine.exportData()!!
        val b = startedHost(stub, roomId = "room-2", userId = "bob")
        // importData returns 0 on success and -1 on text that is not JSON.
        assertEquals(0, b.engine.importData(doc))
        b.waitUntil(what = "import") { b.engine.getBoardList() == a.engine.getBoardList() }
        assertEquals("second", b.engine.getBoardRemark(a.engine.getCurrentBoard()))
        b.engine.gotoBoard(a.engine.getBoardList().first())
        a.engine.gotoBoard(a.engine.getBoardList().first())
        b.settle()
        a.settle()
        // Both hosts were moved to the first board, so the two shape lists must match exactly.
        assertEquals(a.shapes().toString(), b.shapes().toString())
        assertEquals(-1, b.engine.importData("not json"))
        a.engine.destroy()
        b.engine.destroy()
    }
}
