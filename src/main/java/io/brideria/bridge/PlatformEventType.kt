/*
 * Defines the string identifiers for the protocol's event types, grouped into pointer input,
 * viewport and tools, tool parameters, selection/text/board, brush and graph styles, and
 * platform/collaboration. Each value is the lowercase snake_case form of its constant name.
 * PlatformEvents writes these values into the "type" field of the JSON it builds. Renaming a
 * constant only affects Kotlin callers, but changing a value changes the emitted JSON.
 */
package io.brideria.bridge

/**
 * All members are const vals, so they are compile-time strings that can be inlined and used as
 * `when` branch labels.
 */
object PlatformEventType {
    // Input
    const val POINTER_DOWN = "pointer_down"
    const val POINTER_MOVE = "pointer_move"
    /**
     * The matching builder sends one pointer_id with a caller-built "samples" array instead of
     * separate x, y, pressure and timestamp fields.
     */
    const val POINTER_MOVE_BATCH = "pointer_move_batch"
    const val POINTER_UP = "pointer_up"

    // Viewport / tools
    const val VIEWPORT_RESIZE = "viewport_resize"
    const val VIEWPORT_SCROLL = "viewport_scroll"
    const val SET_TOOL = "set_tool"
    const val SET_BRUSH_STYLE = "set_brush_style"
    /**
     * Used by both loadCourseware and loadH5Courseware; the two are told apart by their
     * "render_mode" field, "static_image" or "webview".
     */
    const val LOAD_COURSEWARE = "load_courseware"
    const val GOTO_PAGE = "goto_page"
    const val REMOVE_COURSEWARE = "remove_courseware"
    /**
     * Its builder always writes "resource_id", as JSON null when no id is given.
     */
    const val CLEAR_FILE_DRAWS = "clear_file_draws"
    const val UNDO = "undo"
    const val REDO = "redo"
    const val CLEAR = "clear"
    const val CLEAR_WITH_UNDO = "clear_with_undo"
    const val RESET = "reset"
    const val REFRESH = "refresh"

    // Tool parameters
    const val SET_HIGHLIGHTER_STYLE = "set_highlighter_style"
    const val SET_LINE_DASH = "set_line_dash"
    const val SET_ERASER_SIZE = "set_eraser_size"
    const val SET_ERASER_MODE = "set_eraser_mode"
    const val SET_PIECEWISE_ERASURE = "set_piecewise_erasure"
    const val SET_STROKE_TAPER = "set_stroke_taper"
    const val SET_BOARD_SCALE = "set_board_scale"
    const val SET_SHAPE_SUB_TOOL = "set_shape_sub_tool"
    const val SET_GRAPH_STYLE = "set_graph_style"
    const val SET_OVAL_DRAW_MODE = "set_oval_draw_mode"

    // Select / text / board
    const val CANCEL_SELECT = "cancel_select"
    const val AUTO_SELECT_ELEMENT = "auto_select_element"
    const val COPY_ELEMENTS = "copy_elements"
    const val SET_TEXT_COLOR = "set_text_color"
    const val SET_TEXT_SIZE = "set_text_size"
    const val SET_TEXT_STYLE = "set_text_style"
    const val SET_TEXT_FONT_FAMILY = "set_text_font_family"
    const val SET_TEXT_LINE_HEIGHT = "set_text_line_height"
    const val SET_TEXT_SIZE_MODE = "set_text_size_mode"
    const val ADD_TEXT = "add_text"
    const val ADD_AUDIO_ELEMENT = "add_audio_element"
    const val ADD_TEXT_VECTOR = "add_text_vector"
    const val UPDATE_TEXT = "update_text"
    const val UPDATE_TEXT_VECTOR = "update_text_vector"
    const val SET_PEN_AUTO_FITTING_MODE = "set_pen_auto_fitting_mode"
    const val SET_MAGIC_PEN_ENABLED = "set_magic_pen_enabled"
    const val SET_LASER_SIZE = "set_laser_size"
    const val ADD_BOARD = "add_board"
    const val DELETE_BOARD = "delete_board"
    const val GOTO_BOARD = "goto_board"
    const val NEXT_BOARD = "next_board"
    const val PREV_BOARD = "prev_board"
    const val SET_BOARD_REMARK = "set_board_remark"
    const val SET_BOARD_RATIO = "set_board_ratio"

    // Brush / graph styles
    const val SET_BRUSH_THIN = "set_brush_thin"
    const val SET_BRUSH_COLOR = "set_brush_color"
    const val SET_BRUSH_THIN_MODE = "set_brush_thin_mode"
    const val SET_HIGHLIGHTER_COLOR = "set_highlighter_color"
    const val SET_LINE_STYLE = "set_line_style"
    const val SET_GRAPH_THIN = "set_graph_thin"
    const val SET_GRAPH_COLOR = "set_graph_color"
    const val SET_GRAPH_FILL_COLOR = "set_graph_fill_color"
    const val SET_GRAPH_FILL_ENABLED = "set_graph_fill_enabled"
    const val SET_GRAPH_LINE_STYLE = "set_graph_line_style"
    const val SET_GRAPH_FILL_STYLE = "set_graph_fill_style"
    const val SET_GRAPH_ROUGHNESS = "set_graph_roughness"
    const val SET_GRAPH_ROUNDNESS = "set_graph_roundness"
    const val SET_GRAPH_ARROW_END = "set_graph_arrow_end"
    const val SET_SCALE_RANGE = "set_scale_range"
    /**
     * Its builder carries screen-space coordinates plus a scale factor, not world coordinates.
     */
    const val ZOOM_AT_POINT = "zoom_at_point"

    // Platform / collaboration
    const val SCREEN_POINTER_DOWN = "screen_pointer_down"
    const val SCREEN_POINTER_MOVE = "screen_pointer_move"
    const val SCREEN_POINTER_UP = "screen_pointer_up"
    const val COURSEWARE_READY = "courseware_ready"
    const val COURSEWARE_PAGE_CLICK = "courseware_page_click"
    /**
     * Its builder nests the caller's JSONObject unchanged under "payload".
     */
    const val H5_COURSEWARE_MESSAGE = "h5_courseware_message"
    const val SURFACE_CREATED = "surface_created"
    const val SURFACE_DESTROYED = "surface_destroyed"
    const val IMPORT_DOCUMENT = "import_document"
    const val IMPORT_WORKSPACE = "import_workspace"
    const val PREFETCH_BOARD = "prefetch_board"
    /**
     * PlatformEvents has no dedicated builder for this type or most of the collaboration types
     * below, so they can only be built through simple or withType.
     */
    const val BOOTSTRAP_ROOM = "bootstrap_room"
    const val APPLY_SYNC = "apply_sync"
    const val APPLY_SYNC_BATCH = "apply_sync_batch"
    const val REJECT_SYNC = "reject_sync"
    const val APPLY_LIVE_STROKE = "apply_live_stroke"
    const val PRUNE_LIVE_STROKES = "prune_live_strokes"
    const val SET_LIVE_STROKE_RATE = "set_live_stroke_rate"
    const val TICK_LIVE_STROKES = "tick_live_strokes"
    const val SET_COLLAB_CHECKPOINT = "set_collab_checkpoint"
    const val SET_COLLAB_CONTEXT = "set_collab_context"
    const val SET_LOCAL_EDIT_PERMISSION = "set_local_edit_permission"
    const val SET_COLLABORATION_ENABLED = "set_collaboration_enabled"
    const val SET_RENDER_CAPABILITIES = "set_render_capabilities"
    const val SET_LOG_LEVEL = "set_log_level"
}
