/*
 * Chooses the Android PointerIcon for the current tool and drawing state and caches it until an
 * input changes. Setters record the tool type, the drawing, pan-drag and system-cursor flags, plus
 * custom per-tool and pan icons parsed from Bitmaps or maps, and each setter clears the cache.
 * resolvePointerIcon rebuilds through buildPointerIcon only when the cache is empty or its state
 * key differs. The build walks from the hidden and no-drop states through pan handling and custom
 * icons to the bundled defaults loaded once at construction, and finally to a system icon picked
 * per tool kind.
 */
package io.brideria.cursor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.PointerIcon
import io.brideria.BrideRiaConstants.ToolType.BRIDERIA_TOOL_TYPE_PEN
import io.brideria.bridge.ToolMap
import org.json.JSONObject

/**
 * Android cursor / pointer resolution.
 *
 * Resolution priority:
 * 1. System cursor disabled → hidden; drawing disabled → no-drop
 * 2. pan + panDragging → grabbing; pan with a zoom cursor icon → that icon
 * 3. Per-tool custom icon (Bitmap/bytes/asset/systemType)
 * 4. Bundled default tool-kind icon
 * 5. System PointerIcon fallback per kind
 */
class CursorController(private val context: Context) {
    /**
     * The hotspot applies only when bitmap is set; systemType is used only when bitmap is null.
     */
    data class IconSpec(
        val bitmap: Bitmap? = null,
        val hotspotX: Float = 0f,
        val hotspotY: Float = 0f,
        val systemType: Int = PointerIcon.TYPE_ARROW,
    )

    private var toolType: Int = BRIDERIA_TOOL_TYPE_PEN
    private var drawEnabled: Boolean = true
    private var panDragging: Boolean = false
    private var systemCursorEnable: Boolean = true

    /**
     * Keyed by raw tool type, so two tool types that map to the same kind keep separate custom
     * icons.
     */
    private val customByTool = mutableMapOf<Int, IconSpec>()
    private var zoomCursorIcon: IconSpec? = null

    private val defaultBitmaps = mutableMapOf<String, Bitmap>()
    private val hotspots = mutableMapOf<String, Pair<Float, Float>>()

    init {
        loadDefaults()
    }

    fun setToolType(toolType: Int) {
        this.toolType = toolType
        invalidateCache()
    }

    fun setDrawEnabled(enable: Boolean) {
        drawEnabled = enable
        invalidateCache()
    }

    fun setPanDragging(dragging: Boolean) {
        panDragging = dragging
        invalidateCache()
    }

    fun setSystemCursorEnable(enable: Boolean) {
        systemCursorEnable = enable
        invalidateCache()
    }

    /** null clears the custom icon and falls back to defaults/system. */
    fun setCursorIcon(toolType: Int, icon: Any?) {
        if (icon == null) {
            // Unlike null, an icon that cannot be parsed leaves any existing custom icon for that
            // tool in place.
            customByTool.remove(toolType)
        } else {
            val spec = parseIcon(icon)
            if (spec != null) customByTool[toolType] = spec
        }
        invalidateCache()
    }

    /** null clears the custom icon and falls back to the per-tool, default or system icon. */
    fun setZoomCursorIcon(icon: Any?) {
        // Unlike setCursorIcon, an icon that cannot be parsed here clears the existing pan icon.
        zoomCursorIcon = if (icon == null) null else parseIcon(icon)
        invalidateCache()
    }

    fun resolvePointerIcon(): PointerIcon {
        val key = cacheKey()
        cachedIcon?.let { if (cachedKey == key) return it }
        val pointerIcon = buildPointerIcon()
        cachedIcon = pointerIcon
        cachedKey = key
        return pointerIcon
    }

    // MARK: - Resolution

    private var cachedIcon: PointerIcon? = null
    private var cachedKey: String? = null

    private fun invalidateCache() {
        cachedIcon = null
        cachedKey = null
    }

    /**
     * Joins the six inputs with colons, so tool 1 with no custom icons gives
     * "1:true:false:true:null:null"; icons contribute their hashCode.
     */
    private fun cacheKey(): String = listOf(
        toolType,
        drawEnabled,
        panDragging,
        systemCursorEnable,
        customByTool[toolType]?.hashCode(),
        zoomCursorIcon?.hashCode(),
    ).joinToString(":")

    private fun buildPointerIcon(): PointerIcon {
        if (!systemCursorEnable) {
            return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL)
        }
        if (!drawEnabled) {
            return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NO_DROP)
        }

        val kind = ToolMap.toolTypeToKind(toolType)
        // A drag in progress overrides any pan icon, whether custom or bundled.
        if (kind == "pan" && panDragging) {
            return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_GRABBING)
        }
        if (kind == "pan") {
            zoomCursorIcon?.let {
                // TYPE_GRAB is used only when the zoom icon has no bitmap and a systemType of 0.
                return toPointerIcon(it, PointerIcon.TYPE_GRAB)
            }
        }

        // A custom icon without a bitmap falls back to the kind's system type, for example
        // crosshair for "pen".
        customByTool[toolType]?.let { return toPointerIcon(it, fallbackType(kind)) }

        // Unknown kinds, and also "shape" and "laser", map to "", which loadDefaults never stores,
        // so they skip to the system icon.
        val assetKey = kindToAssetKey(kind)
        val bitmap = defaultBitmaps[assetKey]
        if (bitmap != null) {
            val hotspot = hotspots[assetKey] ?: (bitmap.width / 2f) to (bitmap.height / 2f)
            return PointerIcon.create(bitmap, hotspot.first, hotspot.second)
        }
        return PointerIcon.getSystemIcon(context, fallbackType(kind))
    }

    private fun toPointerIcon(spec: IconSpec, fallback: Int): PointerIcon {
        spec.bitmap?.let { return PointerIcon.create(it, spec.hotspotX, spec.hotspotY) }
        // A systemType of 0 is treated as unset and replaced by the fallback.
        val systemType = spec.systemType.takeIf { it != 0 } ?: fallback
        return PointerIcon.getSystemIcon(context, systemType)
    }

    private fun fallbackType(kind: String?): Int = when (kind) {
        "text" -> PointerIcon.TYPE_TEXT
        "pan" -> PointerIcon.TYPE_GRAB
        "laser" -> PointerIcon.TYPE_HAND
        "pen", "shape", "eraser", "highlighter" -> PointerIcon.TYPE_CROSSHAIR
        else -> PointerIcon.TYPE_ARROW
    }

    private fun kindToAssetKey(kind: String?): String = when (kind) {
        "pen" -> "pen"
        "highlighter" -> "highlighter"
        "eraser" -> "eraser"
        "pan" -> "pan"
        "text" -> "text"
        else -> ""
    }

    private fun parseIcon(icon: Any): IconSpec? {
        when (icon) {
            is Bitmap -> return IconSpec(bitmap = icon, hotspotX = icon.width / 2f, hotspotY = icon.height / 2f)
            is Map<*, *> -> {
                val map = icon
                // The hotspot is only used when both coordinates are given.
                val hotspot = (map["hotspot"] as? List<*>)?.takeIf { it.size >= 2 }
                val hx = (hotspot?.getOrNull(0) as? Number)?.toFloat() ?: 0f
                val hy = (hotspot?.getOrNull(1) as? Number)?.toFloat() ?: 0f

                (map["bitmap"] as? Bitmap)?.let { return IconSpec(bitmap = it, hotspotX = hx, hotspotY = hy) }
                (map["bytes"] as? ByteArray)?.let { bytes ->
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
                    return IconSpec(bitmap = bitmap, hotspotX = hx, hotspotY = hy)
                }
                (map["asset"] as? String)?.let { assetPath ->
                    val bitmap = loadBitmap(assetPath) ?: return null
                    return IconSpec(bitmap = bitmap, hotspotX = hx, hotspotY = hy)
                }
                (map["systemType"] as? Number)?.let { type ->
                    return IconSpec(systemType = type.toInt(), hotspotX = hx, hotspotY = hy)
                }
            }
        }
        // Maps with none of the four keys, and icons of any other type, end here.
        return null
    }

    private fun loadDefaults() {
        try {
            // Any failure opening or parsing the index leaves every default empty, so resolution
            // falls through to system icons.
            val json = context.assets.open("cursors/hotspots.json").use { stream ->
                org.json.JSONObject(stream.bufferedReader().readText())
            }
            for (key in listOf("pen", "highlighter", "eraser", "pan", "text")) {
                val meta = json.optJSONObject(key) ?: continue
                val file = meta.optString("file", "")
                if (file.isEmpty()) continue
                val hotspot = meta.optJSONArray("hotspot")
                // A missing hotspot array or a non-numeric entry defaults that coordinate to 16.
                val hx = hotspot?.optDouble(0, 16.0)?.toFloat() ?: 16f
                val hy = hotspot?.optDouble(1, 16.0)?.toFloat() ?: 16f
                hotspots[key] = hx to hy
                // The hotspot is stored even if the bitmap fails to load, but it is read only when
                // a bitmap exists for that key.
                loadBitmap("cursors/$file")?.let { defaultBitmaps[key] = it }
            }
        } catch (_: Exception) {
            // Missing or malformed bundled cursor assets; custom icons can still be supplied.
        }
    }

    private fun loadBitmap(assetPath: String): Bitmap? = try {
        // Returns null both when the asset cannot be opened and when decodeStream cannot decode
        // it.
        context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) {
        null
    }
}
