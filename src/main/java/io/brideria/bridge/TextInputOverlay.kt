/*
 * Shows a native text field over the canvas view at a given screen position so the user can type
 * or edit a text annotation, styled to match the canvas font scaled by the zoom percent. The
 * constructor builds, styles and attaches the field in one step, so creating an instance puts it
 * on screen. Pressing Done, or losing focus after focus was first gained, ends editing through
 * commit, which removes the field and then hands the typed text to onCommit. destroy removes the
 * field without any callback, and both commit and destroy do nothing once the overlay is
 * destroyed.
 */
package io.brideria.bridge

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import io.brideria.BrideRiaView
import io.brideria.defaults.EngineDefaults

class TextInputOverlay(
    private val canvasView: BrideRiaView,
    private val screenX: Float,
    private val screenY: Float,
    private val initialValue: String,
    private val textColor: String,
    private val textSize: Int,
    private val textStyle: Int,
    private val fontFamily: String,
    private val lineHeight: Float,
    private val scalePercent: Int,
    /** When true, the overlay edits an existing text annotation (highlight its box). */
    private val editing: Boolean,
    /** Effective font size in px; falls back to [textSize] mapping. */
    private val fontSizePx: Float?,
    private val boldOverride: Boolean?,
    private val italicOverride: Boolean?,
    private val onCommit: (String) -> Unit,
    private val onCancel: () -> Unit,
) {
    private val editText: EditText
    private var destroyed = false
    // Ignore blurs that happen before the field has been focused once;
    // only a blur after focus was established should commit.
    private var allowBlurCommit = false

    init {
        // The field is positioned with FrameLayout margins, so any other kind of parent fails here
        // rather than placing the field in the wrong spot.
        val parent = canvasView.parent as? FrameLayout
            ?: throw IllegalStateException("BrideRiaView must be inside a FrameLayout for text input")

        // An explicit pixel size wins; otherwise the engine size code goes through TextMap's
        // clamped mapping.
        val baseFontSize = fontSizePx ?: TextMap.textSizeToFontSize(textSize)
        // Converts canvas size to screen size, e.g. 20 px at scalePercent 150 gives 30 px.
        val screenFontSize = baseFontSize * (scalePercent.toFloat() / 100f)
        val (bold, italic) = TextMap.textStyleFlags(textStyle)
        // A non-null override replaces the flag decoded from textStyle; null keeps the decoded
        // flag.
        val effectiveBold = boldOverride ?: bold
        val effectiveItalic = italicOverride ?: italic

        editText = EditText(canvasView.context).apply {
            setText(initialValue)
            setTextColor(parseColor(textColor))
            // setTextSize takes sp, so convert from screen pixels
            textSize = screenFontSize / resources.displayMetrics.scaledDensity
            typeface = resolveTypeface(fontFamily, effectiveBold, effectiveItalic)
            // Zero extra spacing plus lineHeight as a multiplier, so 1.5 gives one and a half
            // times the normal line spacing.
            setLineSpacing(0f, this@TextInputOverlay.lineHeight)
            gravity = Gravity.START or Gravity.TOP
            background = null
            setPadding(4, 2, 4, 2)
            // Takes whichever is larger, the fixed minimum or the base width scaled by zoom, so
            // the field never shrinks below the fixed minimum when zoomed out.
            minWidth = maxOf(
                EngineDefaults.TEXT_EDIT_MIN_WIDTH,
                EngineDefaults.TEXT_EDIT_BASE_WIDTH * (scalePercent.toFloat() / 100f),
            ).toInt()
            // The height fits at least one line of scaled text, or the scaled base height if that
            // is larger.
            minHeight = maxOf(
                screenFontSize * lineHeight * EngineDefaults.TEXT_EDIT_MIN_HEIGHT_FACTOR,
                EngineDefaults.TEXT_EDIT_MIN_HEIGHT_BASE * (scalePercent.toFloat() / 100f),
            ).toInt()
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_ACTION_DONE
            if (editing) {
                // Near-opaque white fill marks the box being edited.
                setBackgroundColor(EngineDefaults.TEXT_EDIT_BG_ARGB)
            }

            // Returning true consumes the Done action; other actions are left to the default
            // handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commit()
                    true
                } else {
                    false
                }
            }

            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus && allowBlurCommit && !destroyed) {
                    commit()
                }
            }
        }

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            // Negative positions are clamped to 0, e.g. -12.7 becomes -12 and then 0, so the field
            // never starts left of or above the parent.
            leftMargin = screenX.toInt().coerceAtLeast(0)
            topMargin = screenY.toInt().coerceAtLeast(0)
        }

        parent.addView(editText, layoutParams)

        // Focus after the view is attached, then enable blur commits.
        editText.post {
            editText.requestFocus()
            // Puts the cursor after any initial text so typing appends to it.
            editText.setSelection(editText.text?.length ?: 0)
            // Enabled only after focus is requested, so focus changes while the field is being
            // attached cannot commit.
            allowBlurCommit = true
        }
    }

    fun destroy() {
        // Guards against a second removal when destroy and commit both run.
        if (destroyed) return
        destroyed = true
        (editText.parent as? ViewGroup)?.removeView(editText)
    }

    /**
     * Calls destroy before onCommit, so the blur caused by removing the field, or a repeated Done,
     * finds destroyed set and commits nothing more.
     */
    private fun commit() {
        if (destroyed) return
        // A null editable is committed as an empty string.
        val value = editText.text?.toString() ?: ""
        destroy()
        onCommit(value)
    }

    private fun parseColor(hex: String): Int {
        // Any colour string that Color.parseColor rejects gives black instead of an exception.
        return runCatching { Color.parseColor(hex) }.getOrDefault(Color.BLACK)
    }

    private fun resolveTypeface(family: String, bold: Boolean, italic: Boolean): Typeface {
        // Only "serif" and "monospace" are matched exactly; any other name, such as "sans-serif",
        // uses the sans-serif family.
        val base = when (family) {
            "serif" -> Typeface.SERIF
            "monospace" -> Typeface.MONOSPACE
            else -> Typeface.SANS_SERIF
        }
        // Folds the two flags into one Typeface style constant.
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        return Typeface.create(base, style)
    }
}
