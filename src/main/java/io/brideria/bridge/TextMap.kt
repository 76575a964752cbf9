/*
 * Converts engine text values into font sizes and bold/italic flags, and parses the JSON
 * description of a hit text annotation into a TextEditHit.
 */
package io.brideria.bridge

import io.brideria.BrideRiaConstants.TextStyle.BRIDERIA_TEXT_STYLE_BOLD
import io.brideria.BrideRiaConstants.TextStyle.BRIDERIA_TEXT_STYLE_BOLD_ITALIC
import io.brideria.BrideRiaConstants.TextStyle.BRIDERIA_TEXT_STYLE_ITALIC
import io.brideria.defaults.EngineDefaults
import org.json.JSONObject

object TextMap {
    /**
     * The size is divided by TEXT_SIZE_TO_PX_DIVISOR and clamped into the engine's minimum and
     * maximum before it becomes a Float.
     */
    fun textSizeToFontSize(size: Int): Float = (size / EngineDefaults.TEXT_SIZE_TO_PX_DIVISOR)
        .coerceIn(EngineDefaults.MIN_FONT_SIZE_PX, EngineDefaults.MAX_FONT_SIZE_PX).toFloat()

    /**
     * Returns (bold, italic); any unknown style code means plain text.
     */
    fun textStyleFlags(style: Int): Pair<Boolean, Boolean> = when (style) {
        BRIDERIA_TEXT_STYLE_BOLD -> true to false
        BRIDERIA_TEXT_STYLE_ITALIC -> false to true
        BRIDERIA_TEXT_STYLE_BOLD_ITALIC -> true to true
        else -> false to false
    }

    fun parseTextEditHit(json: String?): TextEditHit? {
        // Null, empty or whitespace-only input means no hit.
        if (json.isNullOrBlank()) return null
        return runCatching {
            val obj = JSONObject(json)
            // Missing fields take defaults: size 16, sans-serif font, not bold or italic, line
            // height 1.0, position (0, 0).
            val fontSize = obj.optDouble("font_size", 16.0).toFloat()
            TextEditHit(
                id = obj.optString("id", ""),
                content = obj.optString("content", ""),
                x = obj.optDouble("x", 0.0).toFloat(),
                y = obj.optDouble("y", 0.0).toFloat(),
                fontSize = fontSize,
                fontFamily = obj.optString("font_family", "sans-serif"),
                color = obj.optString("color", null),
                bold = obj.optBoolean("bold", false),
                italic = obj.optBoolean("italic", false),
                lineHeight = obj.optDouble("line_height", 1.0).toFloat(),
            )
        }.getOrNull()?.takeIf { it.id.isNotEmpty() }
    }
}
