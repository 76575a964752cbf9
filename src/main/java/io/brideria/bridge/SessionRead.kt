/*
 * Reads tool, workspace, viewport and selection settings out of a frame JSON object, and gives a
 * fixed default whenever the frame, its section or the key is absent. Tool and workspace fields
 * sit under frame.session and are reached through the private tool and workspace helpers, while
 * viewport, selected_ids and the board-list fallback are read from the frame's top level. Each
 * method is a stateless lookup on the frame passed in, so calls can come in any order.
 */
package io.brideria.bridge

import io.brideria.BrideRiaConstants.BrideRiaLineType.BRIDERIA_LINE_TYPE_DASH
import io.brideria.BrideRiaConstants.BrideRiaLineType.BRIDERIA_LINE_TYPE_DOT
import io.brideria.BrideRiaConstants.BrideRiaLineType.BRIDERIA_LINE_TYPE_SOLID
import io.brideria.defaults.EngineDefaults
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会话层读取器：直接从 session payload 读取字段。
 */
object SessionRead {

    /**
     * Null when the frame, its session or session.tool is missing; each tool getter then falls
     * back to its own default.
     */
    private fun tool(frame: JSONObject?): JSONObject? =
        frame?.optJSONObject("session")?.optJSONObject("tool")

    private fun workspace(frame: JSONObject?): JSONObject? =
        frame?.optJSONObject("session")?.optJSONObject("workspace")

    fun getToolType(frame: JSONObject?): Int {
        // The optString fallback covers a missing key and the elvis covers a missing tool object,
        // so both cases hand "pen" to ToolMap.
        val kind = tool(frame)?.optString("active_tool", "pen") ?: "pen"
        return ToolMap.kindToToolType(kind)
    }

    /**
     * The double is cut toward zero, not rounded, so 3.7 gives 3; a missing or non-numeric value
     * uses DEFAULT_BRUSH_THIN.
     */
    fun getBrushThin(frame: JSONObject?): Int =
        tool(frame)?.optDouble("brush_thin", EngineDefaults.DEFAULT_BRUSH_THIN)?.toInt()
            ?: EngineDefaults.DEFAULT_BRUSH_THIN.toInt()

    fun getBrushColor(frame: JSONObject?): String =
        tool(frame)?.optString("brush_color", "#ff0000") ?: "#ff0000"

    fun getHighlighterColor(frame: JSONObject?): String =
        tool(frame)?.optString("highlighter_color", "#ffff00") ?: "#ffff00"

    /** line_style 只取 0、1、2，其他值按 0 处理 */
    fun getLineStyle(frame: JSONObject?): Int =
        when (tool(frame)?.optInt("line_style", 0)) {
            // A missing tool makes the when subject null, which also falls to the else branch and
            // gives SOLID.
            BRIDERIA_LINE_TYPE_DASH -> BRIDERIA_LINE_TYPE_DASH
            BRIDERIA_LINE_TYPE_DOT -> BRIDERIA_LINE_TYPE_DOT
            else -> BRIDERIA_LINE_TYPE_SOLID
        }

    fun getEraserSize(frame: JSONObject?): Int =
        tool(frame)?.optDouble("eraser_size", EngineDefaults.DEFAULT_ERASER_SIZE)?.toInt()
            ?: EngineDefaults.DEFAULT_ERASER_SIZE.toInt()

    fun isPiecewiseErasure(frame: JSONObject?): Boolean =
        tool(frame)?.optBoolean("piecewise_erasure", true) ?: true

    fun getLaserSize(frame: JSONObject?): Int =
        tool(frame)?.optDouble("laser_size", EngineDefaults.DEFAULT_LASER_SIZE)?.toInt()
            ?: EngineDefaults.DEFAULT_LASER_SIZE.toInt()

    fun getGraphStyle(frame: JSONObject?): Map<String, Any?> {
        val t = tool(frame)
        // JSONObject.NULL, a blank string and the literal text "null" all give a null fillColor;
        // any other value, even a number such as 5, is kept as its string form "5".
        val fillColor = t?.opt("graph_fill_color")
            ?.takeIf { it != JSONObject.NULL && it.toString().isNotBlank() && it.toString() != "null" }
            ?.toString()
        // Callers look up the map entries by these fixed keys; each entry falls back on its own,
        // so a partial tool object mixes stored and default values.
        return mapOf(
            "color" to (t?.optString("graph_color", "#2563eb") ?: "#2563eb"),
            "thin" to (
                t?.optDouble("graph_thin", EngineDefaults.DEFAULT_GRAPH_THIN)?.toInt()
                    ?: EngineDefaults.DEFAULT_GRAPH_THIN.toInt()
            ),
            "fillColor" to fillColor,
            "fillEnabled" to (t?.optBoolean("graph_fill_enabled", false) ?: false),
            "lineStyle" to (t?.optInt("graph_line_style", 0) ?: 0),
            "fillStyle" to (t?.optInt("graph_fill_style", 2) ?: 2),
            "roughness" to (t?.optInt("graph_roughness", 1) ?: 1),
            "roundness" to (t?.optInt("graph_roundness", 0) ?: 0),
            "arrowEnd" to (t?.optBoolean("graph_arrow_end", false) ?: false)
        )
    }

    fun getOvalDrawMode(frame: JSONObject?): Int =
        tool(frame)?.optInt("oval_draw_mode", 0) ?: 0

    fun getTextColor(frame: JSONObject?): String =
        tool(frame)?.optString("text_color", "#1e1e1e") ?: "#1e1e1e"

    fun getTextSize(frame: JSONObject?): Int =
        tool(frame)?.optDouble("text_size", EngineDefaults.DEFAULT_TEXT_INDUSTRY_SIZE.toDouble())?.toInt()
            ?: EngineDefaults.DEFAULT_TEXT_INDUSTRY_SIZE

    fun getTextStyle(frame: JSONObject?): Int =
        tool(frame)?.optInt("text_style", 0) ?: 0

    fun getTextFontFamily(frame: JSONObject?): String =
        tool(frame)?.optString("text_font_family", "sans-serif") ?: "sans-serif"

    /**
     * Kept as Float, so a fractional line height such as 1.25 is not cut the way the size getters
     * cut theirs.
     */
    fun getTextLineHeight(frame: JSONObject?): Float =
        tool(frame)?.optDouble("text_line_height", EngineDefaults.DEFAULT_TEXT_LINE_HEIGHT)?.toFloat()
            ?: EngineDefaults.DEFAULT_TEXT_LINE_HEIGHT.toFloat()

    fun getMagicPenEnabled(frame: JSONObject?): Boolean =
        tool(frame)?.optBoolean("magic_pen_enabled", false) ?: false

    fun getPenAutoFittingMode(frame: JSONObject?): Int =
        tool(frame)?.optInt("pen_auto_fitting_mode", 1) ?: 1

    fun getStrokeTaperEnabled(frame: JSONObject?): Boolean =
        tool(frame)?.optBoolean("stroke_taper_enabled", true) ?: true

    fun getBrushThinMode(frame: JSONObject?): Int =
        tool(frame)?.optInt("brush_thin_mode", 0) ?: 0

    // --- viewport ---

    fun getBoardScale(frame: JSONObject?): Int =
        frame?.optJSONObject("viewport")?.optDouble("scale", EngineDefaults.DEFAULT_BOARD_SCALE.toDouble())?.toInt()
            ?: EngineDefaults.DEFAULT_BOARD_SCALE

    /**
     * Each offset defaults to 0 on its own, so a viewport holding only offset_x gives (x, 0f).
     */
    fun getBoardScroll(frame: JSONObject?): Pair<Float, Float> {
        val vp = frame?.optJSONObject("viewport")
        return Pair(
            vp?.optDouble("offset_x", 0.0)?.toFloat() ?: 0f,
            vp?.optDouble("offset_y", 0.0)?.toFloat() ?: 0f
        )
    }

    // --- workspace ---

    fun getBoardList(frame: JSONObject?): List<String> {
        val ws = workspace(frame)
        if (ws != null) {
            // When a workspace exists, its board_ids is the only source: a missing array there
            // returns an empty list without checking the top-level board_ids.
            val arr = ws.optJSONArray("board_ids") ?: return emptyList()
            // Entries for which optString gives null are dropped rather than kept as empty
            // strings.
            return (0 until arr.length()).mapNotNull { arr.optString(it, null) }
        }
        // fallback: top-level board_ids
        val arr = frame?.optJSONArray("board_ids") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it, null) }
    }

    /**
     * optString without a fallback returns "" rather than null, so once a workspace exists a
     * missing current_board_id gives "" and the top-level key is read only when there is no
     * workspace.
     */
    fun getCurrentBoard(frame: JSONObject?): String =
        workspace(frame)?.optString("current_board_id") ?: frame?.optString("current_board_id", "") ?: ""

    /**
     * An unknown board id, a missing board_remarks object or a missing workspace all give "".
     */
    fun getBoardRemark(frame: JSONObject?, boardId: String): String =
        workspace(frame)?.optJSONObject("board_remarks")?.optString(boardId, "") ?: ""

    fun getBoardRatio(frame: JSONObject?): String =
        workspace(frame)?.optString("ratio", "16:9") ?: "16:9"

    fun getScaleRange(frame: JSONObject?): Pair<Int, Int> {
        // Without a workspace both defaults apply; with one, each bound falls back separately, and
        // a fractional value is cut, so 2.5 becomes 2.
        val ws = workspace(frame) ?: return Pair(EngineDefaults.DEFAULT_SCALE_MIN, EngineDefaults.DEFAULT_SCALE_MAX)
        return Pair(
            ws.optDouble("scale_min", EngineDefaults.DEFAULT_SCALE_MIN.toDouble()).toInt(),
            ws.optDouble("scale_max", EngineDefaults.DEFAULT_SCALE_MAX.toDouble()).toInt()
        )
    }

    // --- scene ---

    fun getSelectedIds(frame: JSONObject?): List<String> {
        val arr = frame?.optJSONArray("selected_ids") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it, null) }
    }

    // --- derived ---

    fun isDrawingTool(frame: JSONObject?): Boolean {
        // The elvis fires only when there is no tool object; a missing active_tool gives "", which
        // matches none of the kinds, so an absent kind counts as false here, while getToolType
        // treats it as pen.
        val kind = tool(frame)?.optString("active_tool") ?: return false
        return kind == "pen" || kind == "highlighter" || kind == "eraser" || kind == "shape"
    }

    /**
     * The match is exact and case-sensitive; a missing tool gives null, which never equals the
     * string, so the result is false.
     */
    fun isSelectTool(frame: JSONObject?): Boolean =
        tool(frame)?.optString("active_tool") == "select"

    fun isLaserTool(frame: JSONObject?): Boolean =
        tool(frame)?.optString("active_tool") == "laser"

    fun isPanTool(frame: JSONObject?): Boolean =
        tool(frame)?.optString("active_tool") == "pan"

    fun isTextTool(frame: JSONObject?): Boolean =
        tool(frame)?.optString("active_tool") == "text"

    /** 返回 active_tool kind 字符串，不经过 ToolMap 映射 */
    fun getActiveToolKind(frame: JSONObject?): String =
        tool(frame)?.optString("active_tool", "pen") ?: "pen"
}
