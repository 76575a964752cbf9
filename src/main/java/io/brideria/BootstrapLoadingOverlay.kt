/*
 * Shows a translucent full-screen spinner with a caption over the board root while it loads. It
 * uses the same lifecycle as the error panel: ensure() builds the views once on the first show()
 * and leaves them hidden. Later calls reuse them, hide() only toggles visibility, and destroy()
 * detaches and forgets them.
 */
package io.brideria

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.brideria.defaults.EngineDefaults

internal class BootstrapLoadingOverlay(private val boardRoot: FrameLayout) {
    private var root: FrameLayout? = null
    private var label: TextView? = null

    /**
     * Unlike the error panel, a blank message is shown as given, with no fallback text.
     */
    fun show(message: String = "白板加载中…") {
        ensure()
        label?.text = message
        root?.visibility = View.VISIBLE
        root?.bringToFront()
    }

    fun hide() {
        root?.visibility = View.GONE
    }

    fun destroy() {
        root?.let { boardRoot.removeView(it) }
        root = null
        label = null
    }

    private fun ensure() {
        // Makes ensure() idempotent, so repeated show() calls reuse one panel.
        if (root != null) {
            return
        }
        val context = boardRoot.context
        root = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Alpha 0x5A (about 35%) leaves the board faintly visible.
            setBackgroundColor(EngineDefaults.BOOTSTRAP_LOADING_DIM_ARGB)
            visibility = View.GONE
            // A clickable root swallows touches meant for the board beneath.
            isClickable = true
        }
        val spinner = ProgressBar(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ).apply {
                // The spinner and label are both centred in one FrameLayout. These opposite 48px
                // margins push them apart around the centre, and they are raw pixels, not dp.
                bottomMargin = 48
            }
        }
        label = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ).apply {
                topMargin = 48
            }
            setTextColor(0xFFFFFFFF.toInt())
            // The textSize setter reads this value as sp.
            textSize = EngineDefaults.BOOTSTRAP_LOADING_FONT_SP
            text = "白板加载中…"
        }
        root?.addView(spinner)
        root?.addView(label)
        boardRoot.addView(root)
    }
}
