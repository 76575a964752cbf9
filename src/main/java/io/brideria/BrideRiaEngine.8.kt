package io.brideria

import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the BrideRiaEngine class. It holds the private helpers that build the JSON
// payloads for board, text, tool, graph, eraser, pen and copy operations, plus a generic rethrow helper.
// Members used here but declared in other parts of the class:
//   private fun commitTextInput(worldX: Float, worldY: Float, value: String)
class BrideRiaEngine private constructor() {

    private var initScaleRange: Pair<Int, Int>

    private fun sendSyncJson(transport: BrideRiaImTransport, json: JSONObject) {
        transport.send(json)
    }

    private fun putInitScaleRange(json: JSONObject) {
        // The pair is written as is, with no check that min does not exceed max.
        json.put("min", initScaleRange.first)
        json.put("max", initScaleRange.second)
    }

    private fun putRatio(ratio: String, json: JSONObject) {
        json.put("ratio", ratio)
    }

    private fun putScale(boardScale: Int, json: JSONObject) {
        json.put("scale", boardScale)
    }

    private fun putThin(thin: Int, json: JSONObject) {
        // Thickness is clamped to 0..100, so 150 is sent as 100 and -5 as 0.
        json.put("thin", thin.coerceIn(0, 100))
    }

    private fun putColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putColorOverride(color: String, json: JSONObject) {
        // Writing "color" replaces any color already in this object.
        json.put("color", color)
    }

    private fun onTextInputValue(worldX: Float, worldY: Float, value: String) {
        commitTextInput(worldX, worldY, value)
    }

    private fun putTextEntry(editingId: String, trimmed: String, json: JSONObject) {
        json.put("id", editingId)
        json.put("content", trimmed)
        // The timestamp is wall-clock milliseconds taken when the payload is built.
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putTextPosition(trimmed: String, worldX: Float, worldY: Float, json: JSONObject) {
        json.put("content", trimmed)
        json.put("x", worldX)
        json.put("y", worldY)
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putKeepCourseware(json: JSONObject) {
        json.put("keep_courseware", true)
    }

    private fun putAddBoard(boardId: String, opts: Map<String, Any?>?, json: JSONObject) {
        json.put("board_id", boardId)
        // switch_to defaults to true when opts is null, lacks "needSwitch", or holds a non-Boolean
        // there.
        val switchTo = (opts?.get("needSwitch") as? Boolean) ?: true
        json.put("switch_to", switchTo)
        // The remark always starts empty.
        json.put("remark", "")
        json.put("timestamp", System.currentTimeMillis())
        // The index key is written only when opts has a non-null "index", and the value goes in
        // untyped.
        opts?.get("index")?.let { idx ->
            json.put("index", idx)
        }
    }

    private fun putDeleteBoard(boardId: String, json: JSONObject) {
        json.put("board_id", boardId)
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putGotoBoard(boardId: String, json: JSONObject) {
        json.put("board_id", boardId)
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putNextBoard(json: JSONObject) {
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putPrevBoard(json: JSONObject) {
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putBoardRatio(ratio: String, json: JSONObject) {
        json.put("ratio", ratio)
    }

    private fun putBoardScale(clamped: Int, json: JSONObject) {
        json.put("scale", clamped)
    }

    private fun putBoardScroll(x: Int, y: Int, json: JSONObject) {
        json.put("offset_x", x)
        json.put("offset_y", y)
    }

    private fun putBoardRemark(boardId: String, remark: String, json: JSONObject) {
        json.put("board_id", boardId)
        json.put("remark", remark)
    }

    private fun putPageIndex(step: Int, json: JSONObject) {
        // Negative steps are floored, so -3 is sent as page_index 0.
        json.put("page_index", step.coerceAtLeast(0))
    }

    private fun putTool(kind: String, json: JSONObject) {
        json.put("tool", kind)
    }

    private fun putSubTool(effectiveSub: String, json: JSONObject) {
        json.put("sub_tool", effectiveSub)
    }

    private fun putBrushColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putBrushThin(thin: Int, json: JSONObject) {
        json.put("thin", thin.coerceIn(0, 100))
    }

    private fun putBrushThinMode(mode: Int, json: JSONObject) {
        json.put("mode", mode)
    }

    private fun putHighlighterColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putLineStyle(style: Int, json: JSONObject) {
        json.put("style", style)
    }

    private fun putGraphColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putGraphThin(thin: Int, json: JSONObject) {
        json.put("thin", thin.coerceIn(0, 100))
    }

    /**
     * The style must be a Map or the cast throws ClassCastException. Only a Boolean true under
     * "fillEnabled" enables the fill, so a missing key, null or the string "true" all give false.
     */
    private fun putGraphFillFlag(style: Any, json: JSONObject) {
        @Suppress("UNCHECKED_CAST")
        val m = style as Map<String, Any?>
        json.put("enabled", m["fillEnabled"] == true)
    }

    private fun putGraphFillStyle(style: Int, json: JSONObject) {
        // The fill style is clamped to 0..2, while the fill pattern below allows 0..3.
        json.put("style", style.coerceIn(0, 2))
    }

    private fun putGraphFillPattern(style: Int, json: JSONObject) {
        json.put("style", style.coerceIn(0, 3))
    }

    private fun putGraphRoughness(roughness: Int, json: JSONObject) {
        // Roughness is clamped to 0..2, so 7 is sent as 2.
        json.put("roughness", roughness.coerceIn(0, 2))
    }

    private fun putGraphRoundness(round: Boolean, json: JSONObject) {
        // The Boolean is sent as an integer, 1 for true and 0 for false.
        json.put("roundness", if (round) 1 else 0)
    }

    private fun putGraphFillColor(fill: String?, json: JSONObject) {
        // A null fill becomes JSONObject.NULL, so "color" stays in the payload as an explicit null
        // instead of being dropped, which is what org.json does when put is given null.
        json.put("color", fill ?: JSONObject.NULL)
    }

    private fun putGraphFillEnabled(enabled: Boolean, json: JSONObject) {
        json.put("enabled", enabled)
    }

    private fun putGraphLineStyle(style: Int, json: JSONObject) {
        json.put("style", style.coerceIn(0, 2))
    }

    private fun putOvalDrawMode(mode: Int, json: JSONObject) {
        json.put("mode", mode)
    }

    private fun putEraserSize(size: Int, json: JSONObject) {
        json.put("size", size.coerceIn(0, 100))
    }

    private fun putEraserMode(mode: Int, json: JSONObject) {
        json.put("mode", mode)
    }

    private fun putPiecewiseErasureEnabled(enable: Boolean, json: JSONObject) {
        json.put("enabled", enable)
    }

    private fun putPiecewiseErasureMode(enable: Boolean, json: JSONObject) {
        // The Boolean is sent as the integer mode 1 or 0, unlike the "enabled" Boolean above.
        json.put("mode", if (enable) 1 else 0)
    }

    private fun putLaserSize(size: Int, json: JSONObject) {
        json.put("size", size.coerceIn(0, 100))
    }

    private fun putPenAutoFitEnabled(json: JSONObject) {
        json.put("enabled", true)
    }

    private fun putPenAutoFitEnable(enable: Boolean, json: JSONObject) {
        json.put("enabled", enable)
    }

    private fun putPenAutoFittingMode(mode: Int, json: JSONObject) {
        // Any mode other than 0 is sent as 1, so 5 and -1 both become 1.
        json.put("mode", if (mode == 0) 0 else 1)
    }

    private fun putPerfectFreehandEnable(enable: Boolean, json: JSONObject) {
        json.put("enabled", enable)
    }

    private fun putTextColor(color: String, json: JSONObject) {
        json.put("color", color)
    }

    private fun putTextSize(size: Int, json: JSONObject) {
        // The size is floored at 1, so 0 or a negative value is sent as 1.
        json.put("size", size.coerceAtLeast(1))
    }

    private fun putTextStyle(style: Int, json: JSONObject) {
        json.put("style", style)
    }

    private fun putTextFontFamily(font: String, json: JSONObject) {
        json.put("font", font)
    }

    private fun putTextLineHeight(height: Float, json: JSONObject) {
        // The height is widened to Double and floored at 0.5, so 0.2f is sent as 0.5. A Float such
        // as 1.1f widens to about 1.100000023841858, not exactly 1.1.
        json.put("height", height.toDouble().coerceAtLeast(0.5))
    }

    private fun putUndoClear(json: JSONObject) {
        json.put("timestamp", System.currentTimeMillis())
    }

    private fun putAutoSelectedId(id: String, json: JSONObject) {
        json.put("id", id)
    }

    private fun putCopiedIds(ids: List<*>, json: JSONObject) {
        // An empty list gives an empty "ids" array. The key is never omitted.
        json.put("ids", JSONArray(ids))
        json.put("timestamp", System.currentTimeMillis())
    }

    // Throws any Throwable without declaring it.
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown as T

}
