/*
 * Shows a dimmed full-screen panel with a bold title and a message over the board root when
 * startup fails. Its views are built lazily on the first show() through ensure(), start hidden,
 * and are reused by later calls. hide() only toggles visibility, while destroy() detaches the
 * panel and clears the references so the next show() builds it again.
 */
package io.brideria

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.brideria.defaults.EngineDefaults

internal class BootstrapErrorOverlay(private val boardRoot: FrameLayout) {
    private var root: FrameLayout? = null
    private var titleView: TextView? = null
    private var messageView: TextView? = null

    fun show(message: String) {
        ensure()
        titleView?.text = "白板初始化失败"
        // A blank or whitespace-only message falls back to a fixed hint, so the body is never
        // empty.
        messageView?.text = message.ifBlank { "请稍后重试" }
        root?.visibility = View.VISIBLE
        // Raises the panel above any children added to boardRoot after it was created.
        root?.bringToFront()
    }

    fun hide() {
        root?.visibility = View.GONE
    }

    fun destroy() {
        // Removes the panel only if it was built, so calling destroy() before show() or twice does
        // nothing.
        root?.let { boardRoot.removeView(it) }
        root = null
        titleView = null
        messageView = null
    }

    private fun ensure() {
        // This guard stops repeated show() calls from stacking duplicate panels on boardRoot.
        if (root != null) {
            return
        }
        val context = boardRoot.context
        val density = context.resources.displayMetrics.density
        // 24dp converted to pixels; for example, density 2.0 gives 48px side margins.
        val pad = (24 * density).toInt()
        root = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(EngineDefaults.BOOTSTRAP_ERROR_DIM_ARGB)
            visibility = View.GONE
            // A clickable root consumes touches, so the board underneath cannot be used while the
            // panel shows.
            isClickable = true
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                leftMargin = pad
                rightMargin = pad
            }
        }
        titleView = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, EngineDefaults.BOOTSTRAP_ERROR_TITLE_SP)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            text = "白板初始化失败"
        }
        messageView = TextView(context).apply {
            setTextColor(EngineDefaults.BOOTSTRAP_ERROR_MESSAGE_ARGB)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, EngineDefaults.BOOTSTRAP_ERROR_MESSAGE_SP)
            gravity = Gravity.CENTER
            // Adds an 8dp gap between the title and the message.
            setPadding(0, (8 * density).toInt(), 0, 0)
        }
        column.addView(titleView)
        column.addView(messageView)
        root?.addView(column)
        boardRoot.addView(root)
    }
}
