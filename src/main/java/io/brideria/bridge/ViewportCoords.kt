package io.brideria.bridge

import android.view.View
import io.brideria.defaults.EngineDefaults
import org.json.JSONObject

/**
 * Coordinate-space conversions for overlays and touch positions.
 *
 * Spaces:
 *
 *   PX     — physical pixels of the presenting View.
 *   DP     — logical pixels (px / density).
 *   SCREEN — frame[viewport] affine output.
 *   SCENE  — document coordinates, optionally mapped through frame[content].
 */
internal object ViewportCoords {

    /**
     * Affine mapping SCREEN ⇄ SCENE for the live viewport.
     * scale is in percent (100 = 1:1).
     */
    data class Transform(
        val offsetX: Float,
        val offsetY: Float,
        val scale: Int,
        val contentOffsetX: Float = 0f,
        val contentOffsetY: Float = 0f,
        val contentScale: Float = 1f,
    )

    data class ContentTransform(
        val offsetX: Float,
        val offsetY: Float,
        val scale: Float,
    )

    /**
     * Densities below 1 are raised to 1, and a missing View also yields 1, so the result is never
     * 0 and callers can always divide by it.
     */
    fun density(view: View?): Float {
        return (view?.resources?.displayMetrics?.density ?: 1f).coerceAtLeast(1f)
    }

    /**
     * Convert a touch (PX) location to SCREEN (dp) coordinates.
     */
    fun touchToScreen(view: View?, x: Float, y: Float): Pair<Float, Float> {
        val d = density(view)
        // At density 2.0, a touch at (300, 150) px maps to (150, 75) dp.
        return (x / d) to (y / d)
    }

    /**
     * Logical (dp) size of a View. Returns 1x1 when the View is null so that
     * callers can build projection math without defensive null checks.
     */
    fun logicalSize(view: View?): Pair<Int, Int> {
        if (view == null) return 1 to 1
        val d = density(view)
        // Truncates toward zero, and the floor of 1 keeps a View with zero width, such as one not
        // yet laid out, from producing a zero size.
        val w = (view.width / d).toInt().coerceAtLeast(1)
        val h = (view.height / d).toInt().coerceAtLeast(1)
        return w to h
    }

    /**
     * Build a [Transform] from a frame snapshot. Returns identity when
     * `frame[viewport]` is missing — callers can still use the result safely.
     */
    fun transform(frame: JSONObject?): Transform {
        val vp = frame?.optJSONObject("viewport")
        val content = contentTransform(frame)
        // The viewport scale is truncated to whole percent, so 150.7 becomes 150. A missing
        // viewport or content block falls back to offset 0 and scale 100 or 1.
        return Transform(
            offsetX = vp?.optDouble("offset_x", 0.0)?.toFloat() ?: 0f,
            offsetY = vp?.optDouble("offset_y", 0.0)?.toFloat() ?: 0f,
            scale = vp?.optDouble("scale", EngineDefaults.DEFAULT_BOARD_SCALE.toDouble())?.toInt()
                ?: EngineDefaults.DEFAULT_BOARD_SCALE,
            contentOffsetX = content?.offsetX ?: 0f,
            contentOffsetY = content?.offsetY ?: 0f,
            contentScale = content?.scale ?: 1f,
        )
    }

    /**
     * App-content transform from `frame[content]`. Returns null unless its
     * scale, width and height are all positive.
     */
    fun contentTransform(frame: JSONObject?): ContentTransform? {
        val content = frame?.optJSONObject("content") ?: return null
        val scale = content.optDouble("scale", 0.0).toFloat()
        val width = content.optDouble("width", 0.0).toFloat()
        val height = content.optDouble("height", 0.0).toFloat()
        // Rejecting a non-positive scale means transform() never carries a content scale of 0 into
        // the division in screenToWorld.
        if (scale <= 0f || width <= 0f || height <= 0f) return null
        return ContentTransform(
            offsetX = content.optDouble("offset_x", 0.0).toFloat(),
            offsetY = content.optDouble("offset_y", 0.0).toFloat(),
            scale = scale,
        )
    }

    /** SCREEN → SCENE for an already-computed transform. */
    fun screenToWorld(screenX: Float, screenY: Float, transform: Transform): Pair<Float, Float> {
        val marker = PlatformEvents.screenToWorld(
            screenX,
            screenY,
            transform.offsetX,
            transform.offsetY,
            transform.scale,
        )
        // This undoes the steps of worldToScreen in reverse order: first the viewport, then the
        // content mapping. With a content offset of 10 and a scale of 2, a viewport result of 30
        // gives (30 - 10) / 2 = 10.
        val worldX = (marker.first.toFloat() - transform.contentOffsetX) / transform.contentScale
        val worldY = (marker.second.toFloat() - transform.contentOffsetY) / transform.contentScale
        return worldX to worldY
    }

    /** SCENE → SCREEN for an already-computed transform. */
    fun worldToScreen(worldX: Float, worldY: Float, transform: Transform): Pair<Float, Float> {
        // The content mapping is applied before the viewport mapping, which mirrors the order in
        // screenToWorld.
        val x = worldX * transform.contentScale + transform.contentOffsetX
        val y = worldY * transform.contentScale + transform.contentOffsetY
        return PlatformEvents.worldToScreen(
            x,
            y,
            transform.offsetX,
            transform.offsetY,
            transform.scale,
        )
    }

    /** SCREEN (dp) → PX on a presenting View. */
    fun screenToViewPixels(view: View?, screenX: Float, screenY: Float): Pair<Float, Float> {
        val d = density(view)
        return (screenX * d) to (screenY * d)
    }

    /** Screen-space rectangle: top-left corner plus size. */
    data class ScreenRect(val x: Float, val y: Float, val width: Float, val height: Float)

    /**
     * Convenience for callers that already extracted a single overlay's
     * x/y/w/h from the scene snapshot. Maps SCENE rect → SCREEN top-left
     * + size.
     */
    fun sceneRectToScreen(
        frame: JSONObject?,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
    ): ScreenRect {
        val t = transform(frame)
        val (sx, sy) = worldToScreen(x, y, t)
        val (right, bottom) = worldToScreen(x + width, y + height, t)
        /**
         * Size is taken as the difference between the two mapped corners, so every scale step in
         * the chain applies to width and height as well.
         */
        return ScreenRect(sx, sy, right - sx, bottom - sy)
    }

    /**
     * Map a media slot from a scene snapshot into screen coordinates,
     * applying the translate and scale carried in the [layer]'s transform.
     */
    fun mediaSlotToScreen(
        frame: JSONObject?,
        slot: JSONObject,
        layer: JSONObject?,
    ): ScreenRect? {
        val t = transform(frame)
        val layerTf = layer?.optJSONObject("transform")
        val tx = (layerTf?.optDouble("translate_x", 0.0) ?: 0.0).toFloat()
        val ty = (layerTf?.optDouble("translate_y", 0.0) ?: 0.0).toFloat()
        val scale = (layerTf?.optDouble("scale", 1.0) ?: 1.0).toFloat()
        val rawX = slot.optDouble("x", 0.0).toFloat()
        val rawY = slot.optDouble("y", 0.0).toFloat()
        val rawW = slot.optDouble("width", 0.0).toFloat()
        val rawH = slot.optDouble("height", 0.0).toFloat()
        // The layer scale acts about the layer origin before the translate is added. With tx 10, x
        // 5 and scale 2, sceneX is 20.
        val sceneX = tx + rawX * scale
        val sceneY = ty + rawY * scale
        val sceneW = rawW * scale
        val sceneH = rawH * scale
        val (left, top) = worldToScreen(sceneX, sceneY, t)
        val (right, bottom) = worldToScreen(sceneX + sceneW, sceneY + sceneH, t)
        return ScreenRect(left, top, right - left, bottom - top)
    }
}
