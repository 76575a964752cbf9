/*
 * Checks how the board view resolves its pointer icon as tool, draw and cursor settings change,
 * and what it paints for a thick stroke on the grid page. Robolectric's native graphics make the
 * painted pixels readable.
 */
package io.brideria

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.PointerIcon
import io.brideria.BrideRiaConstants.ToolType
import io.brideria.stubs.RoomApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CursorAndRenderTest {
    private val stub = RoomApiStub()

    @After
    fun stop() = stub.close()

    /**
     * Asks the view which icon it would show for a synthetic hover move at (10,10); only the icon
     * type is compared.
     */
    private fun TestHost.iconType(): Int {
        val ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10f, 10f, 0)
        return view.onResolvePointerIcon(ev, 0).type
    }

    @Test
    fun cursorIcons() {
        val host = startedHost(stub)
        val e = host.engine
        // The bundled pen icon is a bitmap cursor.
        assertEquals(PointerIcon.TYPE_CUSTOM, host.iconType())
        // A map with systemType replaces the pen's bundled bitmap; passing null restores it.
        e.setCursorIcon(ToolType.BRIDERIA_TOOL_TYPE_PEN, mapOf("systemType" to PointerIcon.TYPE_HAND))
        assertEquals(PointerIcon.TYPE_HAND, host.iconType())
        e.setCursorIcon(ToolType.BRIDERIA_TOOL_TYPE_PEN, null)
        assertEquals(PointerIcon.TYPE_CUSTOM, host.iconType())
        e.setToolType(ToolType.BRIDERIA_TOOL_TYPE_ZOOM_DRAG)
        e.setZoomCursorIcon(mapOf("systemType" to PointerIcon.TYPE_ZOOM_IN))
        assertEquals(PointerIcon.TYPE_ZOOM_IN, host.iconType())
        e.setToolType(ToolType.BRIDERIA_TOOL_TYPE_LASER)
        assertEquals(PointerIcon.TYPE_HAND, host.iconType())
        // With drawing disabled the icon becomes no-drop, and with the system cursor off it is
        // TYPE_NULL.
        e.setDrawEnable(false)
        assertEquals(PointerIcon.TYPE_NO_DROP, host.iconType())
        e.setSystemCursorEnable(false)
        assertEquals(PointerIcon.TYPE_NULL, host.iconType())
        e.destroy()
    }

    @Test
    fun viewPaintsGridAndStroke() {
        val host = startedHost(stub)
        host.engine.setBrushColor("#00ff00")
        // A width of 100 makes the line thick enough to cover the sampled point at its middle,
        // (400,300).
        host.engine.setBrushThin(100)
        host.drag(100f to 300f, 400f to 300f, 700f to 300f)
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        host.waitUntil(what = "painted stroke") {
            // Cleared on each pass so that an older frame can't satisfy the check.
            bitmap.eraseColor(Color.TRANSPARENT)
            host.view.draw(Canvas(bitmap))
            bitmap.getPixel(400, 300) == Color.GREEN
        }
        // Grid dots sit every 20 units on the light page.
        assertEquals(0xFFFAFAFA.toInt(), bitmap.getPixel(30, 30))
        assertNotEquals(0xFFFAFAFA.toInt(), bitmap.getPixel(20, 20))
        host.engine.destroy()
    }
}
