/*
 * Central defaults for the whiteboard engine: colors as hex strings, tool thickness levels, text
 * sizing, zoom bounds, fallback page size, courseware mode tokens, and styling for the loading and
 * error overlays. They are plain constants with no state or call order. Text size shows how the
 * numbers fit together: the default industry size of 320 divided by 20 gives 16 px, which is
 * inside the 8–200 px clamp.
 */
package io.brideria.defaults

/**
 * Most of these values are repeated with the same numbers in EngineDefaultsGenerated. Changing one
 * object without the other lets the two drift apart.
 */
object EngineDefaults {
    /** 画笔/文字/圆角「粗细」档位上限。 */
    const val INDUSTRY_UNIT_MAX = 100

    const val DEFAULT_STROKE_COLOR = "#1e1e1e"
    const val DEFAULT_BRUSH_COLOR = "#ff0000"
    const val DEFAULT_HIGHLIGHTER_COLOR = "#ffff00"
    const val DEFAULT_GRAPH_COLOR = "#2563eb"
    const val DEFAULT_FONT_FAMILY = "sans-serif"
    const val DEFAULT_BACKGROUND_COLOR = "#ffffff"
    /**
     * The ratio is written as "width:height". 16:9 matches the 1280×720 fallback page, since 1280
     * / 720 = 16 / 9.
     */
    const val DEFAULT_BOARD_RATIO = "16:9"

    /** 默认线宽（矢量逻辑单位）。 */
    const val DEFAULT_STROKE_WIDTH = 2.0
    /** 橡皮粗细默认值。 */
    const val DEFAULT_ERASER_SIZE = 50.0
    /** 激光笔粗细默认值。 */
    const val DEFAULT_LASER_SIZE = 50.0
    /** 图形粗细默认值。 */
    const val DEFAULT_GRAPH_THIN = 50.0
    /** 画笔粗细默认值。 */
    const val DEFAULT_BRUSH_THIN = 30.0

    /**
     * 文字默认字号（业内单位）。
     * 换算规则：`fontSizePx = industrySize / TEXT_SIZE_TO_PX_DIVISOR`。
     */
    const val DEFAULT_TEXT_INDUSTRY_SIZE = 320
    /** 文字默认行高倍数。 */
    const val DEFAULT_TEXT_LINE_HEIGHT = 1.0
    /** 行高下限，避免极端配置塌陷。 */
    const val MIN_TEXT_LINE_HEIGHT = 0.5
    /** 业内字号 -> px 的除数。 */
    const val TEXT_SIZE_TO_PX_DIVISOR = 20.0
    /** 字号 -> px 的最小值。 */
    const val MIN_FONT_SIZE_PX = 8.0
    /** 字号 -> px 的最大值。 */
    const val MAX_FONT_SIZE_PX = 200.0
    /** 基于 fontSizePx 的文本自动换行宽度估算系数（单字符宽度比例）。 */
    const val TEXT_CHAR_WIDTH_FACTOR = 0.55
    /** 额外行高系数。 */
    const val TEXT_LINE_HEIGHT_EXTRA = 1.2

    /** 默认缩放。 */
    const val DEFAULT_BOARD_SCALE = 100
    /** 缩放下限。 */
    const val DEFAULT_SCALE_MIN = 100
    /** 缩放上限。 */
    const val DEFAULT_SCALE_MAX = 1600

    /** 未提供工作区/白板尺寸时新建白板文档的回退页宽（px）。 */
    const val DEFAULT_PAGE_WIDTH = 1280.0
    /** 未提供工作区/白板尺寸时新建白板文档的回退页高（px）。 */
    const val DEFAULT_PAGE_HEIGHT = 720.0

    /**
     * These mode and source-type tokens are compared as raw strings. Any change in spelling has to
     * be made in EngineDefaultsGenerated as well, which repeats all three.
     */
    const val COURSEWARE_RENDER_MODE_STATIC_IMAGE = "static_image"
    const val COURSEWARE_RENDER_MODE_WEBVIEW = "webview"
    const val COURSEWARE_SOURCE_TYPE_IMAGE = "image"

    /** 引擎 bootstrap 超时（ms）。 */
    const val ENGINE_BOOTSTRAP_TIMEOUT_MS = 30_000L

    /** 文本编辑浮层背景（ARGB）。 */
    const val TEXT_EDIT_BG_ARGB = -335544321 // #EBFFFFFF（~92% 不透明白）

    /** 文字编辑浮层布局参数（px） */
    const val TEXT_EDIT_MIN_WIDTH = 120f
    const val TEXT_EDIT_BASE_WIDTH = 200f
    const val TEXT_EDIT_MIN_HEIGHT_BASE = 32f
    const val TEXT_EDIT_MIN_HEIGHT_FACTOR = 1.5f

    /** 课件/工作区加载期遮罩 ARGB（半透明深色） */
    const val COURSEWARE_LOADING_DIM_ARGB = 0x5A0F172A
    /** 课件加载期进度文案字号（sp）。 */
    const val COURSEWARE_LOADING_FONT_SP = 14f

    /** 白板引擎初始化加载期遮罩 ARGB */
    const val BOOTSTRAP_LOADING_DIM_ARGB = 0x5A0F172A
    /** 引擎初始化加载期进度文案字号（sp）。 */
    const val BOOTSTRAP_LOADING_FONT_SP = 14f
    /** 引擎初始化加载期进度文案。 */
    const val BOOTSTRAP_LOADING_MESSAGE = "白板加载中…"
    /** 引擎初始化错误态遮罩 ARGB。 */
    const val BOOTSTRAP_ERROR_DIM_ARGB = 0xF00F172A.toInt()
    /** 引擎初始化错误态正文颜色 ARGB。 */
    const val BOOTSTRAP_ERROR_MESSAGE_ARGB = 0xFFE2E8F0.toInt()
    /** 引擎初始化错误态标题字号（sp）。 */
    const val BOOTSTRAP_ERROR_TITLE_SP = 16f
    /** 引擎初始化错误态正文字号（sp）。 */
    const val BOOTSTRAP_ERROR_MESSAGE_SP = 13f
    /** 引擎初始化错误态标题文案。 */
    const val BOOTSTRAP_ERROR_TITLE = "白板初始化失败"
    /** 引擎初始化错误态兜底文案（未提供 message 时使用）。 */
    const val BOOTSTRAP_ERROR_FALLBACK_MESSAGE = "请稍后重试"
}
