/*
 * Translates between the engine's integer tool constants and string tool kinds, and names the
 * shape sub-tool for each shape type. The kind table is the one source for the is…ToolType checks,
 * which compare the looked-up kind. The mapping is not one-to-one: mouse and rect select both map
 * to "select", and all five shape types map to "shape". kindToToolType therefore picks a single
 * type per kind, so a round trip can change the tool, and any unknown kind falls back to the pen.
 */
package io.brideria.bridge

import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_ERASER
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_HIGHLIGHTER
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_LASER
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_LINE
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_MOUSE
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_OVAL
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_OVAL_SOLID
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_PEN
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_RECT
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_RECT_SELECT
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_RECT_SOLID
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_TEXT
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_ZOOM_DRAG

object ToolMap {
    /**
     * Several constants share a kind, so the reverse lookup cannot simply invert this map.
     */
    private val toolTypeToKind = mapOf(
        BRIDERIA_TOOL_TYPE_MOUSE to "select",
        BRIDERIA_TOOL_TYPE_PEN to "pen",
        BRIDERIA_TOOL_TYPE_ERASER to "eraser",
        BRIDERIA_TOOL_TYPE_LASER to "laser",
        BRIDERIA_TOOL_TYPE_TEXT to "text",
        BRIDERIA_TOOL_TYPE_RECT_SELECT to "select",
        BRIDERIA_TOOL_TYPE_ZOOM_DRAG to "pan",
        BRIDERIA_TOOL_TYPE_HIGHLIGHTER to "highlighter",
        BRIDERIA_TOOL_TYPE_LINE to "shape",
        BRIDERIA_TOOL_TYPE_OVAL to "shape",
        BRIDERIA_TOOL_TYPE_RECT to "shape",
        BRIDERIA_TOOL_TYPE_OVAL_SOLID to "shape",
        BRIDERIA_TOOL_TYPE_RECT_SOLID to "shape",
    )

    /**
     * Only the five shape types have a sub-tool name; every other type looks up null.
     */
    private val toolTypeToShapeSub = mapOf(
        BRIDERIA_TOOL_TYPE_LINE to "line",
        BRIDERIA_TOOL_TYPE_OVAL to "oval",
        BRIDERIA_TOOL_TYPE_RECT to "rect",
        BRIDERIA_TOOL_TYPE_OVAL_SOLID to "oval_solid",
        BRIDERIA_TOOL_TYPE_RECT_SOLID to "rect_solid",
    )

    /**
     * Unmapped integers give null rather than a default kind.
     */
    fun toolTypeToKind(toolType: Int): String? = toolTypeToKind[toolType]

    fun toolTypeToShapeSubTool(toolType: Int): String? = toolTypeToShapeSub[toolType]

    /**
     * Collapses shared kinds onto one type, e.g. RECT_SELECT gives "select", which gives back
     * MOUSE, and any oval or line shape comes back as RECT.
     */
    fun kindToToolType(kind: String): Int = when (kind) {
        "select" -> BRIDERIA_TOOL_TYPE_MOUSE
        "pen" -> BRIDERIA_TOOL_TYPE_PEN
        "highlighter" -> BRIDERIA_TOOL_TYPE_HIGHLIGHTER
        "eraser" -> BRIDERIA_TOOL_TYPE_ERASER
        "laser" -> BRIDERIA_TOOL_TYPE_LASER
        "text" -> BRIDERIA_TOOL_TYPE_TEXT
        "pan" -> BRIDERIA_TOOL_TYPE_ZOOM_DRAG
        "shape" -> BRIDERIA_TOOL_TYPE_RECT
        else -> BRIDERIA_TOOL_TYPE_PEN
    }

    /**
     * Eraser and shapes count as drawing but laser, text, select and pan do not; an unmapped type
     * has a null kind and gives false.
     */
    fun isDrawingToolType(toolType: Int): Boolean {
        return when (toolTypeToKind(toolType)) {
            "pen", "highlighter", "eraser", "shape" -> true
            else -> false
        }
    }

    /**
     * True for both the mouse and rect-select types, since both map to "select".
     */
    fun isSelectToolType(toolType: Int): Boolean = toolTypeToKind(toolType) == "select"

    fun isLaserToolType(toolType: Int): Boolean = toolTypeToKind(toolType) == "laser"

    fun isPanToolType(toolType: Int): Boolean = toolTypeToKind(toolType) == "pan"
}
