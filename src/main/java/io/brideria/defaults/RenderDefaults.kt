/*
 * Canvas-level rendering constants: stroke fallbacks, laser glow parameters, selection box style,
 * arrowhead geometry, pressure width factors, and string ids for overlay types and render layers.
 * All are Float or String, for use with canvas drawing APIs. The stroke color and width repeat
 * EngineDefaults in Float form.
 */
package io.brideria.defaults

object RenderDefaults {
    const val DEFAULT_STROKE_COLOR = "#1e1e1e"
    const val DEFAULT_STROKE_WIDTH = 2f

    /** 激光笔径向渐变中间色标位置 */
    const val LASER_GLOW_STOP_MID_OFFSET = 0.45f

    /** 图形预览不透明度 */
    const val PREVIEW_ALPHA_FACTOR = 0.65f

    /** 选区边框画布颜色 */
    const val SELECTION_BOX_STROKE_COLOR = "#0066ff"

    /** 选区边框线宽与虚线 `lineDash` */
    const val SELECTION_BOX_LINE_WIDTH = 1f
    val SELECTION_BOX_DASH: FloatArray = floatArrayOf(4f, 4f)

    /** 激光笔缺省预览/绘制半径（px） */
    const val DEFAULT_LASER_RADIUS = 6f

    const val LASER_GLOW_RADIUS_FACTOR = 2.2f
    /** 激光笔核心红点色 */
    const val LASER_CORE_COLOR = "#ff3333"
    /** 激光笔径向渐变 alpha / RGB */
    const val LASER_GLOW_A0 = 242
    /**
     * Alpha and RGB values are on the 0–255 channel scale.
     */
    const val LASER_GLOW_A1 = 89
    const val LASER_GLOW_A2 = 0
    const val LASER_GLOW_R = 255
    const val LASER_GLOW_G = 60
    const val LASER_GLOW_B = 60

    /** 箭头头长 = strokeWidth × 3，最小 8px */
    const val ARROW_HEAD_LEN_FACTOR = 3f
    /**
     * With the default stroke width of 2, the head length is 2 × 3 = 6, which the minimum raises
     * to 8 px.
     */
    const val ARROW_HEAD_MIN_LEN = 8f
    /**
     * π / 6 radians is 30°.
     */
    val ARROW_HEAD_ANGLE: Float = Math.PI.toFloat() / 6f

    /** 压感线宽系数。 */
    const val PRESSURE_WIDTH_BASE = 0.35f
    /**
     * BASE and SPAN add up to exactly 1.0.
     */
    const val PRESSURE_WIDTH_SPAN = 0.65f
    const val MIN_PRESSURE_WIDTH_FACTOR = 0.5f

    /** 未提供视口/离屏画布尺寸时的回退包围盒（px）。 */
    const val DEFAULT_PAGE_WIDTH = 1280f
    const val DEFAULT_PAGE_HEIGHT = 720f

    /** 文本段落 fontSize 回退（px）。 */
    const val DEFAULT_FONT_SIZE_PX = 16f

    /** 圆角比例上限（短边 × factor）。 */
    const val ROUGH_CORNER_RADIUS_FACTOR = 0.25f

    /** Hachure 填充线间距系数（`strokeWidth × gap`）。 */
    const val HACHURE_GAP_FACTOR = 4f

    /** dashArray `gap <= 3` 判定 dotted。 */
    const val DOTTED_DASH_THRESHOLD = 3f

    /** 框选选区虚线框。 */
    const val OVERLAY_TYPE_SELECTION_BOX = "selection_box"

    /** 激光笔指针。 */
    const val OVERLAY_TYPE_LASER_POINTER = "laser_pointer"

    /** 临时提示类型。 */
    const val RENDER_MESSAGE_TRANSIENT = "transient"

    /** 渲染层标识。 */
    const val RENDER_LAYER_COURSEWARE = "courseware"
    /**
     * Layer ids are plain strings, so they must match exactly wherever layers are looked up.
     */
    const val RENDER_LAYER_SHAPES = "shapes"
    const val RENDER_LAYER_PREVIEW = "preview"
    const val RENDER_LAYER_OVERLAY = "overlay"
}
