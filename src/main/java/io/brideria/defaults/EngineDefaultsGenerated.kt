/*
 * Holds the same engine defaults as EngineDefaults, with explicit types. It also adds limits that
 * EngineDefaults lacks: brush, eraser and laser width and radius caps, and dash patterns. Numeric
 * types differ from RenderDefaults, Double here and Float there, so mixed use needs a conversion.
 */
package io.brideria.defaults

/**
 * Generated engine default values.
 */
object EngineDefaultsGenerated {
    const val INDUSTRY_UNIT_MAX: Int = 100

    const val DEFAULT_STROKE_COLOR: String = "#1e1e1e"
    const val DEFAULT_BRUSH_COLOR: String = "#ff0000"
    const val DEFAULT_STROKE_WIDTH: Double = 2.0
    const val DEFAULT_HIGHLIGHTER_COLOR: String = "#ffff00"
    const val DEFAULT_GRAPH_COLOR: String = "#2563eb"
    const val DEFAULT_FONT_FAMILY: String = "sans-serif"
    const val DEFAULT_TEXT_LINE_HEIGHT: Double = 1.0
    const val MIN_TEXT_LINE_HEIGHT: Double = 0.5
    const val DEFAULT_TEXT_INDUSTRY_SIZE: Int = 320
    const val TEXT_SIZE_TO_PX_DIVISOR: Double = 20.0
    const val MIN_FONT_SIZE_PX: Double = 8.0
    const val MAX_FONT_SIZE_PX: Double = 200.0
    const val TEXT_CHAR_WIDTH_FACTOR: Double = 0.55
    const val TEXT_LINE_HEIGHT_EXTRA: Double = 1.2
    const val DEFAULT_ERASER_SIZE: Double = 50.0
    const val DEFAULT_LASER_SIZE: Double = 50.0
    /**
     * MIN_BRUSH_WIDTH_PX, BRUSH_THIN_MAX_WIDTH and the two MAX_RADIUS values exist only in this
     * object, not in EngineDefaults.
     */
    const val MIN_BRUSH_WIDTH_PX: Double = 0.5
    const val BRUSH_THIN_MAX_WIDTH: Double = 10.0
    const val DEFAULT_BRUSH_THIN: Double = 30.0
    const val DEFAULT_GRAPH_THIN: Double = 50.0
    const val ERASER_SIZE_MAX_RADIUS: Double = 12.0
    const val LASER_SIZE_MAX_RADIUS: Double = 12.0
    const val DEFAULT_BOARD_SCALE: Int = 100
    const val DEFAULT_SCALE_MIN: Int = 100
    const val DEFAULT_SCALE_MAX: Int = 1600
    const val DEFAULT_BOARD_RATIO: String = "16:9"
    const val DEFAULT_PAGE_WIDTH: Double = 1280.0
    const val DEFAULT_PAGE_HEIGHT: Double = 720.0
    /**
     * Arrays cannot be const in Kotlin, so each pattern is a single shared instance. Writing to an
     * element changes the pattern for every reader.
     */
    val LINE_DASH_DASHED: FloatArray = floatArrayOf(8f, 6f)
    val LINE_DASH_DOTTED: FloatArray = floatArrayOf(2f, 4f)
    /**
     * This is the Double counterpart of RenderDefaults.DOTTED_DASH_THRESHOLD (3f). For example,
     * the dashed pattern's gap of 6 is above 3.
     */
    const val DOTTED_DASH_THRESHOLD: Double = 3.0
    const val COURSEWARE_RENDER_MODE_STATIC_IMAGE: String = "static_image"
    const val COURSEWARE_RENDER_MODE_WEBVIEW: String = "webview"
    const val COURSEWARE_SOURCE_TYPE_IMAGE: String = "image"
}
