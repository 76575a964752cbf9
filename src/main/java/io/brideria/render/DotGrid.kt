package io.brideria.render

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Pure math for the editor's dot-grid background (no Android deps).
 *
 * The dots are a full-surface grid aligned to document `(0,0)` and tied to canvas scale.
 * Only dots inside the current viewport are visited.
 */
internal object DotGrid {
    /** Base pitch at `boardScale = 1`, and dot radius in pixels. */
    const val BASE_SIZE = 20.0
    const val RADIUS_PX = 0.9f

    /** ARGB background and translucent dot colour. */
    const val BG_COLOR = 0xFFFAFAFA.toInt()
    const val DOT_COLOR = 0x240F172A

    /**
     * Coalesce the pitch when zoomed out so dots stay at least 12 screen pixels apart.
     */
    fun effectiveStep(boardScale: Double): Double {
        val scale = if (boardScale > 0.0) boardScale else 1.0
        val screenSpacing = BASE_SIZE * scale
        if (screenSpacing >= 12.0) return BASE_SIZE
        // At scale 0.25 the spacing is 5 px, so ceil(12 / 5) = 3 and the step becomes 60 world
        // units, which is 15 screen pixels.
        return BASE_SIZE * ceil(12.0 / screenSpacing)
    }

    /**
     * Call [visit] for every visible dot in screen space.
     *
     * @param boardScale Current editor zoom (1.0 = 100%).
     * @param offsetX/offsetY Viewport pan; unscaled board `(0,0)` sits here on screen.
     */
    inline fun forEachScreenPoint(
        width: Double,
        height: Double,
        offsetX: Double,
        offsetY: Double,
        boardScale: Double,
        visit: (Float, Float) -> Unit,
    ) {
        // A zero or negative scale would divide by zero below.
        val scale = if (boardScale > 0.0) boardScale else 1.0
        val step = effectiveStep(scale)
        val inv = 1.0 / scale
        val left = (-offsetX) * inv
        val top = (-offsetY) * inv
        val right = (width - offsetX) * inv
        val bottom = (height - offsetY) * inv
        // Flooring to a multiple of step keeps dots aligned to document (0,0) while panning and
        // starts them at or before the viewport edge.
        val startX = floor(left / step) * step
        val startY = floor(top / step) * step

        var worldX = startX
        // The tolerance keeps a dot on the right edge despite accumulated rounding.
        while (worldX <= right + 0.000001) {
            var worldY = startY
            while (worldY <= bottom + 0.000001) {
                visit((worldX * scale + offsetX).toFloat(), (worldY * scale + offsetY).toFloat())
                worldY += step
            }
            worldX += step
        }
    }
}
