/*
 * Groups the SDK's fixed codes into nested objects of const val values: event names as strings
 * equal to their own identifiers, the two product edition strings, and Int codes for tools,
 * shapes, elements, styles, statuses and log levels. Nothing here runs or holds state; callers
 * read each value by qualified name, such as BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_PEN.
 * The Int codes are not enums, so one number means different things per group (1 is PEN in
 * ToolType, DASH in BrideRiaLineType, IMAGE in ElementType), and the compiler cannot catch a value
 * taken from the wrong group. Each const val is inlined where it is used, so code compiled against
 * an older value keeps that value until it is rebuilt.
 */
package io.brideria

/**
 * BrideRia SDK 常量定义
 *
 * - 事件名（EVENT）
 * - 工具类型（ToolType）
 * - 线型（BrideRiaLineType）
 * - 笔刷变粗模式（BrideRiaBrushThinMode）
 * - 橡皮擦模式（BrideRiaEraserMode）
 * - 元素类型（ElementType）
 * - 内容适配模式（ContentFitMode）
 * - 背景类型（BackgroundType）
 * - 文本样式（TextStyle）
 * - 错误码（ErrorCode）
 * - 产品形态（ProductEdition）
 * - 警告码（WarningCode）
 * - 视频状态（BrideRiaVideoStatus）
 * - 音频状态（BrideRiaAudioStatus）
 * - 绘图状态码（DrawStatusCode）
 * - 数学工具类型（MathToolType）
 * - 截图回执码（SnapshotCode）
 * - 日志级别（LogLevel）
 */
object BrideRiaConstants {

    // ==================== 事件名（EVENT） ====================
    /**
     * 事件名称常量
     */
    object EVENT {
        /** 初始化 */
        const val DK_INIT = "DK_INIT"
        /** 错误 */
        const val DK_ERROR = "DK_ERROR"
        /** 认证过期 */
        const val DK_AUTH_EXPIRED = "DK_AUTH_EXPIRED"
        /** 告警 */
        const val DK_WARNING = "DK_WARNING"
        /** 同步数据 */
        const val DK_SYNCDATA = "DK_SYNCDATA"
        /** 同步完成 */
        const val DK_HISTROYDATA_SYNCCOMPLETED = "DK_HISTROYDATA_SYNCCOMPLETED"
        /** 回退状态 */
        const val DK_OPERATE_CANUNDO_STATUS_CHANGED = "DK_OPERATE_CANUNDO_STATUS_CHANGED"
        /** 重做状态 */
        const val DK_OPERATE_CANREDO_STATUS_CHANGED = "DK_OPERATE_CANREDO_STATUS_CHANGED"
        /** 图片状态变化 */
        const val DK_IMAGE_STATUS_CHANGED = "DK_IMAGE_STATUS_CHANGED"
        /** 背景H5状态变化 */
        const val DK_H5BACKGROUND_STATUS_CHANGED = "DK_H5BACKGROUND_STATUS_CHANGED"
        /** H5文件状态变化 */
        const val DK_H5FILE_STATUS_CHANGED = "DK_H5FILE_STATUS_CHANGED"
        /** 课件文件状态 */
        const val DK_COURSEWARE_STATUS_CHANGED = "DK_COURSEWARE_STATUS_CHANGED"
        /** 视频状态 */
        const val DK_VIDEO_STATUS_CHANGED = "DK_VIDEO_STATUS_CHANGED"
        /** 音频状态 */
        const val DK_AUDIO_STATUS_CHANGED = "DK_AUDIO_STATUS_CHANGED"
        /** 文件上传结果通知 */
        const val DK_FILEUPLOADSTATUS = "DK_FILEUPLOADSTATUS"
        /** PPT状态 */
        const val DK_H5PPT_STATUS_CHANGED = "DK_H5PPT_STATUS_CHANGED"
        /** 添加白板 */
        const val DK_ADDBOARD = "DK_ADDBOARD"
        /** 删除白板 */
        const val DK_DELETEBOARD = "DK_DELETEBOARD"
        /** 跳转白板 */
        const val DK_GOTOBOARD = "DK_GOTOBOARD"
        /** 添加H5PPT文件 */
        const val DK_ADDH5PPTFILE = "DK_ADDH5PPTFILE"
        /** 添加文件 */
        const val DK_ADDFILE = "DK_ADDFILE"
        /** 删除文件 */
        const val DK_DELETEFILE = "DK_DELETEFILE"
        /** 切换文件 */
        const val DK_SWITCHFILE = "DK_SWITCHFILE"
        /** 添加背景图 */
        const val DK_SETBACKGROUNDIMAGE = "DK_SETBACKGROUNDIMAGE"
        /** 上传进度状态 */
        const val DK_FILEUPLOADPROGRESS = "DK_FILEUPLOADPROGRESS"
        /** 添加转码文件 */
        const val DK_ADDTRANSCODEFILE = "DK_ADDTRANSCODEFILE"
        /** 域名切换 */
        const val DK_DOMAINSWITCH = "DK_DOMAINSWITCH"
        /** 跳转 H5PPT 到指定步骤 */
        const val DK_GOTOSTEP = "DK_GOTOSTEP"
        /** 添加图片元素到白板 */
        const val DK_ADDIMAGEELEMENT = "DK_ADDIMAGEELEMENT"
        /** 添加图片课件 */
        const val DK_ADDIMAGESFILE = "DK_ADDIMAGESFILE"
        /** 添加元素 */
        const val DK_ADDELEMENT = "DK_ADDELEMENT"
        /** 刷新 */
        const val DK_REFRESH = "DK_REFRESH"
        /** 截图 */
        const val DK_SNAPSHOT = "DK_SNAPSHOT"
        /** 删除元素 */
        const val DK_REMOVEELEMENT = "DK_REMOVEELEMENT"
        /** 白板比例变化 */
        const val DK_BOARD_SCALE_CHANGE = "DK_BOARD_SCALE_CHANGE"
        /** 文本元素状态变化 */
        const val DK_TEXT_ELEMENT_STATUS_CHANGED = "DK_TEXT_ELEMENT_STATUS_CHANGED"
        /** 图片元素状态变化 */
        const val DK_IMAGE_ELEMENT_STATUS_CHANGED = "DK_IMAGE_ELEMENT_STATUS_CHANGED"
        /** 文本元素警告 */
        const val DK_TEXT_ELEMENT_WARNING = "DK_TEXT_ELEMENT_WARNING"
        /** 当前选中元素 */
        const val DK_SELECTED_ELEMENTS = "DK_SELECTED_ELEMENTS"
        /** 函数绘图事件 */
        const val DK_MATH_GRAPH_EVENT = "DK_MATH_GRAPH_EVENT"
        /** 拖拽缩放工具状态 */
        const val DK_ZOOM_DRAG_STATUS = "DK_ZOOM_DRAG_STATUS"
        /** 连接断开 */
        const val DK_OFFLINE_WARNING = "DK_OFFLINE_WARNING"
        /** 授权错误（license失效） */
        const val DK_LICENSE_INVALID = "DK_LICENSE_INVALID"
        /** 授权恢复（license恢复） */
        const val DK_LICENSE_OK = "DK_LICENSE_OK"
        /** 备注信息变化 */
        const val DK_BOARD_REMARK_CHANGED = "DK_BOARD_REMARK_CHANGED"
        /** 课堂分组状态 */
        const val DK_CLASS_GROUP_STATUS_CHANGED = "DK_CLASS_GROUP_STATUS_CHANGED"
        /** 滚动位置变化 */
        const val DK_BOARD_SCROLL_CHANGED = "DK_BOARD_SCROLL_CHANGED"
        /** 光标位置 */
        const val DK_BOARD_CURSOR_POSITION = "DK_BOARD_CURSOR_POSITION"
        /** 元素位置变化 */
        const val DK_BOARD_ELEMENT_POSITION_CHANGE = "DK_BOARD_ELEMENT_POSITION_CHANGE"
        /** 权限检验失败 */
        const val DK_BOARD_PERMISSION_DENIED = "DK_BOARD_PERMISSION_DENIED"
        /** 权限变更 */
        const val DK_BOARD_PERMISSION_CHANGED = "DK_BOARD_PERMISSION_CHANGED"
        /** 单机模式导入完成 */
        const val DK_BOARD_IMPORTINLOCALMODE_COMPLETED = "DK_BOARD_IMPORTINLOCALMODE_COMPLETED"
        /** H5PPT 内媒体状态变化 */
        const val DK_H5PPT_MEDIA_STATUS_CHANGED = "DK_H5PPT_MEDIA_STATUS_CHANGED"
        /** 元素锁定状态变更 */
        const val DK_BOARD_ELEMENT_LOCKED_CHANGED = "DK_BOARD_ELEMENT_LOCKED_CHANGED"
        /** 绘图状态变化 */
        const val DK_DRAW_STATUS_CHANGED = "DK_DRAW_STATUS_CHANGED"
        /** H5PPT 降级通知 */
        const val DK_H5PPT_DOWN_GRADE = "DK_H5PPT_DOWN_GRADE"
        /** VOD 扩展参数 */
        const val DK_VODEXTPARAM = "DK_VODEXTPARAM"
        /** 销毁 */
        const val DK_DESTROY = "DK_DESTROY"
    }

    // ==================== 工具类型（ToolType） ====================
    /**
     * 工具类型常量
     */
    object ToolType {
        /** 鼠标指针 */
        const val BRIDERIA_TOOL_TYPE_MOUSE = 0
        /** 画笔 */
        const val BRIDERIA_TOOL_TYPE_PEN = 1
        /** 橡皮擦 */
        const val BRIDERIA_TOOL_TYPE_ERASER = 2
        /** 激光笔 */
        const val BRIDERIA_TOOL_TYPE_LASER = 3
        /** 线条 */
        const val BRIDERIA_TOOL_TYPE_LINE = 4
        /** 椭圆 */
        const val BRIDERIA_TOOL_TYPE_OVAL = 5
        /** 矩形 */
        const val BRIDERIA_TOOL_TYPE_RECT = 6
        /** 椭圆-实心 */
        const val BRIDERIA_TOOL_TYPE_OVAL_SOLID = 7
        /** 矩形-实心 */
        const val BRIDERIA_TOOL_TYPE_RECT_SOLID = 8
        /** 按点选 */
        const val BRIDERIA_TOOL_TYPE_POINT_SELECT = 9
        /** 按区域选 */
        const val BRIDERIA_TOOL_TYPE_RECT_SELECT = 10
        /** 文字键入 */
        const val BRIDERIA_TOOL_TYPE_TEXT = 11
        /** 拖拽缩放 */
        const val BRIDERIA_TOOL_TYPE_ZOOM_DRAG = 12
        /** 空心正方形 */
        const val BRIDERIA_TOOL_TYPE_SQUARE = 13
        /** 实心正方形 */
        const val BRIDERIA_TOOL_TYPE_SQUARE_SOLID = 14
        /** 空心圆 */
        const val BRIDERIA_TOOL_TYPE_CIRCLE = 15
        /** 实心圆 */
        const val BRIDERIA_TOOL_TYPE_CIRCLE_SOLID = 16
        /** 几何图形 */
        const val BRIDERIA_TOOL_TYPE_BOARD_CUSTOM_GRAPH = 17
        /** 马克笔（荧光笔） */
        const val BRIDERIA_TOOL_TYPE_HIGHLIGHTER = 19
        /** 直角三角形 */
        const val BRIDERIA_TOOL_TYPE_RIGHT_TRIANGLE = 20
        /** 等腰三角形 */
        const val BRIDERIA_TOOL_TYPE_ISOSCELES_TRIANGLE = 21
        /** 平行四边形 */
        const val BRIDERIA_TOOL_TYPE_PARALLELOGRAM = 22
        /** 正方体 */
        const val BRIDERIA_TOOL_TYPE_CUBE = 23
        /** 圆柱 */
        const val BRIDERIA_TOOL_TYPE_CYLINDER = 24
        /** 圆锥 */
        const val BRIDERIA_TOOL_TYPE_CONE = 25
        /** 坐标系 */
        const val BRIDERIA_TOOL_TYPE_COORDINATE = 26
        /** 抛物线 */
        const val BRIDERIA_TOOL_TYPE_PARABOLA = 27
        /** 等腰梯形 */
        const val BRIDERIA_TOOL_TYPE_ISOSCELES_TRAPEZOID = 28
        /** 直角梯形 */
        const val BRIDERIA_TOOL_TYPE_RIGHT_TRAPEZOID = 29
    }

    // ==================== 线型类型（BrideRiaLineType） ====================
    /**
     * 线型类型常量
     */
    object BrideRiaLineType {
        /** 实线 */
        const val BRIDERIA_LINE_TYPE_SOLID = 0
        /** 虚线 */
        const val BRIDERIA_LINE_TYPE_DASH = 1
        /** 点线 */
        const val BRIDERIA_LINE_TYPE_DOT = 2
    }

    // ==================== 笔刷变粗模式（BrideRiaBrushThinMode） ====================
    /**
     * 笔刷变粗模式常量
     */
    object BrideRiaBrushThinMode {
        /** 固定粗细模式 */
        const val BRIDERIA_BRUSH_THIN_MODE_FIXED = 0
        /** 压力模式 */
        const val BRIDERIA_BRUSH_THIN_MODE_PRESSURE = 1
    }

    // ==================== 橡皮擦模式（BrideRiaEraserMode） ====================
    /**
     * 橡皮擦模式常量
     */
    object BrideRiaEraserMode {
        /** 擦除整个对象 */
        const val BRIDERIA_ERASER_MODE_WHOLE = 0
        /** 擦除对象的一部分 */
        const val BRIDERIA_ERASER_MODE_PIECE = 1
    }

    // ==================== 元素类型（ElementType） ====================
    /**
     * 元素类型常量
     */
    object ElementType {
        /** 图片 */
        const val BRIDERIA_ELEMENT_IMAGE = 1
        /** H5 */
        const val BRIDERIA_ELEMENT_H5 = 2
        /** 自定义图形 */
        const val BRIDERIA_ELEMENT_CUSTOM_GRAPH = 3
        /** 音频 */
        const val BRIDERIA_ELEMENT_AUDIO = 4
        /** 全局背景音乐 */
        const val BRIDERIA_ELEMENT_GLOBAL_AUDIO = 5
        /** 数学白板 */
        const val BRIDERIA_ELEMENT_MATH_BOARD = 6
        /** 函数绘图 */
        const val BRIDERIA_ELEMENT_MATH_GRAPH = 7
        /** 文本 */
        const val BRIDERIA_ELEMENT_TEXT = 9
        /** 神奇线 */
        const val BRIDERIA_ELEMENT_MAGIC_LINE = 10
        /** 公式 */
        const val BRIDERIA_ELEMENT_FORMULA = 11
        /** 数学工具 */
        const val BRIDERIA_ELEMENT_MATH_TOOL = 12
        /** 几何 */
        const val BRIDERIA_ELEMENT_GEOMETRY = 13
        /** 水印 */
        const val BRIDERIA_ELEMENT_WATERMARK = 100
        /** 画笔绘制的线 */
        const val BRIDERIA_ELEMENT_GRAFFITI_LINE = 801
        /** 绘制的直线 */
        const val BRIDERIA_ELEMENT_GRAFFITI_GRAPH_LINE = 802
        /** 绘制的矩形 */
        const val BRIDERIA_ELEMENT_GRAFFITI_GRAPH_RECT = 803
        /** 绘制的椭圆 */
        const val BRIDERIA_ELEMENT_GRAFFITI_GRAPH_OVAL = 804
        /** 马克笔绘制的线 */
        const val BRIDERIA_ELEMENT_GRAFFITI_GRAPH_HIGHLIGHTER = 812
    }

    // ==================== 内容适配模式（ContentFitMode） ====================
    /**
     * 内容适配模式常量
     */
    object ContentFitMode {
        /** 不适配 */
        const val BRIDERIA_FILE_FIT_MODE_NONE = 0
        /** 缩放到内切矩形，可能是宽支撑也可能是高支撑 */
        const val BRIDERIA_FILE_FIT_MODE_CENTER_INSIDE = 1
        /** 缩放到外切矩形，可能是宽支撑也可能是高支撑 */
        const val BRIDERIA_FILE_FIT_MODE_CENTER_COVER = 2
    }

    // ==================== 背景类型（BackgroundType） ====================
    /**
     * 背景类型常量
     */
    object BackgroundType {
        /** 图片背景 */
        const val BRIDERIA_BACKGROUND_IMAGE = 1
        /** H5背景 */
        const val BRIDERIA_BACKGROUND_H5 = 2
    }

    // ==================== 文本样式（TextStyle） ====================
    /**
     * 文本样式常量
     */
    object TextStyle {
        /** 普通 */
        const val BRIDERIA_TEXT_STYLE_NORMAL = 0
        /** 加粗 */
        const val BRIDERIA_TEXT_STYLE_BOLD = 1
        /** 斜体 */
        const val BRIDERIA_TEXT_STYLE_ITALIC = 2
        /** 加粗斜体 */
        const val BRIDERIA_TEXT_STYLE_BOLD_ITALIC = 3
    }

    // ==================== 错误码（ErrorCode） ====================
    /**
     * 错误码常量
     */
    object ErrorCode {
        /** 初始化错误 */
        const val BRIDERIA_ERROR_INIT = 1
        /** 认证错误 */
        const val BRIDERIA_ERROR_AUTH = 2
        /** 网络错误 */
        const val BRIDERIA_ERROR_NETWORK = 3
        /** License错误 */
        const val BRIDERIA_ERROR_LICENSE = 4
    }

    // ==================== 产品形态（ProductEdition） ====================
    /**
     * 产品形态（云版 / 单机版）
     */
    object ProductEdition {
        /** 云版 */
        const val BRIDERIA_PRODUCT_EDITION_CLOUD = "cloud"
        /** 单机版 */
        const val BRIDERIA_PRODUCT_EDITION_LOCAL = "local"
    }

    // ==================== 告警码（WarningCode） ====================
    /**
     * 告警码常量
     */
    object WarningCode {
        /** 解析同步数据失败 */
        const val BRIDERIA_WARNING_SYNC_DATA_PARSE_FAILED = 1
        /** H5PPT 已存在 */
        const val BRIDERIA_WARNING_H5PPT_ALREADY_EXISTS = 3
        /** 非法操作 */
        const val BRIDERIA_WARNING_ILLEGAL_OPERATION = 5
        /** H5文件已存在 */
        const val BRIDERIA_WARNING_H5FILE_ALREADY_EXISTS = 6
        /** 视频已存在 */
        const val BRIDERIA_WARNING_VIDEO_ALREADY_EXISTS = 7
        /** 图片课件已存在 */
        const val BRIDERIA_WARNING_IMAGESFILE_ALREADY_EXISTS = 8
        /** 涂鸦丢失 */
        const val BRIDERIA_WARNING_GRAFFITI_LOST = 9
        /** 文件不存在 */
        const val BRIDERIA_WARNING_FILE_NOT_FOUND = 22
        /** 降级提示 */
        const val BRIDERIA_WARNING_DOWNGRADE = 24
        /** 同步 outbox 写入失败 */
        const val BRIDERIA_WARNING_SYNC_OUTBOX_WRITE_FAILED = 25
        /** 资源加载失败 */
        const val BRIDERIA_WARNING_ASSET_LOAD_FAILED = 26
    }

    // ==================== 视频播放/暂停/错误状态（BrideRiaVideoStatus） ====================
    /**
     * 视频状态常量
     */
    object BrideRiaVideoStatus {
        /** 播放 */
        const val BRIDERIA_VIDEO_STATUS_PLAYING = 1
        /** 暂停 */
        const val BRIDERIA_VIDEO_STATUS_PAUSED = 2
        /** 播放结束 */
        const val BRIDERIA_VIDEO_STATUS_ENDED = 3
        /** 错误 */
        const val BRIDERIA_VIDEO_STATUS_ERROR = 4
    }

    // ==================== 音频播放/暂停/错误状态（BrideRiaAudioStatus） ====================
    /**
     * 音频状态常量
     */
    object BrideRiaAudioStatus {
        /** 播放 */
        const val BRIDERIA_AUDIO_STATUS_PLAYING = 1
        /** 暂停 */
        const val BRIDERIA_AUDIO_STATUS_PAUSED = 2
        /** 播放结束 */
        const val BRIDERIA_AUDIO_STATUS_ENDED = 3
        /** 错误 */
        const val BRIDERIA_AUDIO_STATUS_ERROR = 4
    }

    // ==================== 绘图状态码（DrawStatusCode） ====================
    /**
     * 绘图状态码常量
     */
    object DrawStatusCode {
        /**
         * START is 1 and END is 0, so this pair runs against declaration order, and 0 here is a
         * real code meaning the end rather than an empty value; in SnapshotCode, by contrast, 0
         * (NONE) is the success code.
         */
        const val START = 1
        /**
         * The two codes read like a boolean, 1 for started and 0 for ended, but both are plain Int
         * values, so any other number that arrives matches neither constant.
         */
        const val END = 0
    }

    // ==================== 数学工具类型（MathToolType） ====================
    /**
     * 数学工具类型常量
     */
    object MathToolType {
        /**
         * Codes run from 1 to 5 with no gaps, and 0 names no math tool. This numbering is separate
         * from ToolType and from ElementType.BRIDERIA_ELEMENT_MATH_TOOL (12).
         */
        const val RULER = 1
        /**
         * This plain TRIANGLE has no same-named entry in ToolType, whose triangle tools are
         * RIGHT_TRIANGLE (20) and ISOSCELES_TRIANGLE (21), so a math tool code cannot be mapped to
         * a drawing tool by name alone.
         */
        const val TRIANGLE = 2
        /**
         * Shares a name with ToolType.BRIDERIA_TOOL_TYPE_ISOSCELES_TRIANGLE but has a different
         * code (3 here, 21 there), so values from the two objects are not interchangeable.
         */
        const val ISOSCELES_TRIANGLE = 3
        /**
         * 4 is also BRIDERIA_TOOL_TYPE_LINE in ToolType and BRIDERIA_ELEMENT_AUDIO in ElementType;
         * since all three are bare Int values, only the group a caller reads from tells them
         * apart.
         */
        const val PROTRACTOR = 4
        /**
         * COMPASSES holds the highest code, so a new math tool would take 6 to keep the numbering
         * free of gaps; 5 is also OVAL in ToolType, GLOBAL_AUDIO in ElementType and TRACE in
         * LogLevel.
         */
        const val COMPASSES = 5
    }

    // ==================== 截图回执码（SnapshotCode） ====================
    /**
     * 截图回调状态码
     */
    object SnapshotCode {
        /** 成功 */
        const val NONE = 0
        /** 图片加载失败 */
        const val IMAGE_LOAD_FAILED = -1
        /** 图片尺寸异常 */
        const val IMAGE_DIMENSIONS_ABNORMAL = -100
    }

    // ==================== 日志级别（LogLevel） ====================
    /**
     * SDK 日志级别（0=OFF / 1=ERROR / 2=WARN / 3=INFO / 4=DEBUG / 5=TRACE）
     */
    object LogLevel {
        /**
         * Levels rise with verbosity from OFF at 0 to TRACE at 5, so comparing two levels by
         * number also compares how verbose they are; for example, WARN (2) is below INFO (3) and
         * above ERROR (1).
         */
        const val OFF = 0
        /**
         * This 1 has no link to ErrorCode, where 1 is BRIDERIA_ERROR_INIT.
         */
        const val ERROR = 1
        /**
         * 2 is also BRIDERIA_ELEMENT_H5 in ElementType, BRIDERIA_LINE_TYPE_DOT in BrideRiaLineType
         * and BRIDERIA_TEXT_STYLE_ITALIC in TextStyle, so a log level passed where a style or type
         * is expected still compiles.
         */
        const val WARN = 2
        /**
         * In TextStyle, 3 is BOLD_ITALIC, which equals BOLD (1) combined bitwise with ITALIC (2);
         * no such bit meaning holds here, where 3 is only the step between WARN and DEBUG.
         */
        const val INFO = 3
        /**
         * 4 is also the ERROR status in BrideRiaVideoStatus and BrideRiaAudioStatus, which is
         * unrelated to LogLevel.ERROR (1) despite the shared name.
         */
        const val DEBUG = 4
        /**
         * TRACE is the top of the range, so a more verbose level would go above 5, and the 0 to 5
         * list in the object's doc comment would need to change with it.
         */
        const val TRACE = 5
    }
}
