/*
 * Turns pinch gestures into zoom-at-point messages for the engine, using the gesture focus mapped
 * to screen coordinates and the detector's per-event scale factor.
 */
package io.brideria

import android.view.ScaleGestureDetector
import io.brideria.bridge.PlatformEvents
import io.brideria.bridge.ViewportCoords

/** ScaleGestureDetector 缩放手势 → 围绕焦点点的 zoomatpoint 消息。 */
class ScaleListener(private val engine: BrideRiaEngine) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Returning false tells the detector the event was not handled, so it keeps accumulating
        // the scale until an event is handled.
        if (!engine.enableScaleTool) return false
        val (sx, sy) = ViewportCoords.touchToScreen(engine.view, detector.focusX, detector.focusY)
        engine.send(PlatformEvents.zoomAtPoint(sx.toFloat(), sy.toFloat(), detector.scaleFactor))
        return true
    }
}
