/*
 * Android view that hands sizing, rendering and touch to an optional bound engine, and pointer
 * icons to an optional cursor controller. Both are set internally and may be null, in which case
 * the view falls back to default View behaviour. onDraw paints white first unless courseware mode
 * is on, then lets the engine draw on top. Toggling courseware mode switches the background
 * between transparent and white, and the layer type between hardware and none.
 */
package io.brideria

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import io.brideria.cursor.CursorController

/**
 * BrideRia 白板视图：持有 [BrideRiaEngine] 绑定，承接测量、绘制与触摸。
 */
class BrideRiaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private var engine: BrideRiaEngine? = null
    private var cursorController: io.brideria.cursor.CursorController? = null

    internal fun bindEngine(brideRiaEngine: BrideRiaEngine?) {
        engine = brideRiaEngine
    }

    internal fun bindCursorController(controller: io.brideria.cursor.CursorController?) {
        cursorController = controller
    }

    /** 底层课件（WebView）可见时为 true：本白板背景透明。 */
    internal var isWebViewCoursewareActive: Boolean = false
        set(active) {
            // Assigning the value it already holds returns early, so the layer and background are
            // not reset needlessly.
            if (field == active) return
            field = active
            setBackgroundColor(if (active) Color.TRANSPARENT else Color.WHITE)
            if (active) {
                setLayerType(LAYER_TYPE_HARDWARE, null)
            } else {
                setLayerType(LAYER_TYPE_NONE, null)
            }
            invalidate()
        }

    override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int): PointerIcon {
        cursorController?.resolvePointerIcon()?.let { return it }
        return super.onResolvePointerIcon(event, pointerIndex)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        engine?.onSizeChanged(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        if (!isWebViewCoursewareActive) {
            canvas.drawColor(Color.WHITE)
        }
        engine?.render(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no engine bound, touch falls to default View handling.
        return engine?.onTouchEvent(event) ?: super.onTouchEvent(event)
    }

    internal var displayDensity: Float = resources.displayMetrics.density
}
