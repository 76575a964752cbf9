package io.brideria.bridge

object ToolMap {
    /**
     * Types 0 and 10 both mean select, and 4 to 8 all mean shape, with the variant taken from
     * toolTypeToShapeSub.
     */
    private val toolTypeToKind = mapOf(
        0 to "select", 1 to "pen", 2 to "eraser", 3 to "laser", 11 to "text",
        10 to "select", 12 to "pan", 19 to "highlighter",
        4 to "shape", 5 to "shape", 6 to "shape", 7 to "shape", 8 to "shape",
    )

    private val toolTypeToShapeSub = mapOf(
        4 to "line",
        5 to "oval",
        6 to "rect",
        7 to "oval_solid",
        8 to "rect_solid",
    )

    fun toolTypeToKind(toolType: Int): String? = toolTypeToKind[toolType]

    fun toolTypeToShapeSubTool(toolType: Int): String? = toolTypeToShapeSub[toolType]

    /**
     * Not an exact inverse: "shape" always yields 6 (rect), unknown kinds fall back to pen, and
     * 10, 4, 5, 7 and 8 are never returned.
     */
    fun kindToToolType(kind: String): Int = when (kind) {
        "select" -> 0
        "pen" -> 1
        "highlighter" -> 19
        "eraser" -> 2
        "laser" -> 3
        "text" -> 11
        "pan" -> 12
        "shape" -> 6
        else -> 1
    }

    /**
     * Select, laser, text, pan and unmapped types all count as non-drawing.
     */
    fun isDrawingToolType(toolType: Int): Boolean {
        return when (toolTypeToKind(toolType)) {
            "pen", "highlighter", "eraser", "shape" -> true
            else -> false
        }
    }

    fun isSelectToolType(toolType: Int): Boolean = toolTypeToKind(toolType) == "select"

    fun isLaserToolType(toolType: Int): Boolean = toolTypeToKind(toolType) == "laser"

    fun isPanToolType(toolType: Int): Boolean = toolTypeToKind(toolType) == "pan"
}
