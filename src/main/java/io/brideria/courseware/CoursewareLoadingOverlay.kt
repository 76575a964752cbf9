/*
 * Shows a dimmed, full-size layer over boardRoot with a centred spinner and a text label. The
 * views are built on the first show and kept afterwards. show updates the label and raises the
 * layer, while hide only makes it GONE. destroy removes the layer and clears both references, so a
 * later show builds it again.
 */
package io.brideria.courseware

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.brideria.defaults.EngineDefaults

/** Minimal loading overlay for HTML courseware WebView. */
class CoursewareLoadingOverlay(private val boardRoot: FrameLayout) {
  private var root: FrameLayout? = null
  private var label: TextView? = null

  /**
   * bringToFront runs on every show, so the overlay also covers views added to boardRoot after it
   * was built.
   */
  fun show(message: String = "课件加载中…") {
    ensure()
    label?.text = message
    root?.apply {
      visibility = View.VISIBLE
      bringToFront()
    }
  }

  fun hide() {
    root?.visibility = View.GONE
  }

  fun destroy() {
    root?.let { boardRoot.removeView(it) }
    root = null
    label = null
  }

  /**
   * Returns early once built, so repeated shows reuse the same views.
   */
  private fun ensure() {
    if (root != null) return
    val ctx = boardRoot.context
    val container =
        FrameLayout(ctx).apply {
          layoutParams =
              FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.MATCH_PARENT,
                  FrameLayout.LayoutParams.MATCH_PARENT,
              )
          setBackgroundColor(EngineDefaults.COURSEWARE_LOADING_DIM_ARGB)
          visibility = View.GONE
          // A non-clickable container does not consume touches, so taps reach the views underneath
          // even while the overlay is visible.
          isClickable = false
        }
    val spinner =
        ProgressBar(ctx).apply {
          layoutParams =
              FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.WRAP_CONTENT,
                  FrameLayout.LayoutParams.WRAP_CONTENT,
                  Gravity.CENTER,
              ).apply { bottomMargin = 48 }
        }
    val text =
        TextView(ctx).apply {
          layoutParams =
              FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.WRAP_CONTENT,
                  FrameLayout.LayoutParams.WRAP_CONTENT,
                  Gravity.CENTER,
              ).apply { topMargin = 48 }
          setTextColor(0xFFFFFFFF.toInt())
          textSize = EngineDefaults.COURSEWARE_LOADING_FONT_SP
          this.text = "课件加载中…"
        }
    container.addView(spinner)
    container.addView(text)
    boardRoot.addView(container)
    root = container
    label = text
  }
}
