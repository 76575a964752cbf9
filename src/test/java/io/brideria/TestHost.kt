package io.brideria

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A host app's part in tests: an Activity whose FrameLayout holds a BrideRiaView. */
class TestHost(
    val params: BrideRiaInitParams,
    width: Int = 800,
    height: Int = 600,
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity)
    val view = BrideRiaView(activity)
    val events: MutableList<Pair<String, Array<out Any?>>> = java.util.Collections.synchronizedList(mutableListOf())
    val engine: BrideRiaEngine

    init {
        root.addView(view, FrameLayout.LayoutParams(width, height))
        activity.setContentView(root, ViewGroup.LayoutParams(width, height))
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        engine = BrideRia.createEngine(activity, params) { type, payload -> events.add(type to payload) }
    }

    fun names(): List<String> = synchronized(events) { events.map { it.first } }

    @Suppress("UNCHECKED_CAST")
    fun payloads(type: String): List<Map<String, Any?>> =
        synchronized(events) { events.filter { it.first == type }.mapNotNull { it.second.firstOrNull() as? Map<String, Any?> } }

    /** Runs the main looper until [done] holds or the time runs out. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; events: ${names()}")
    }

    fun waitForEvent(type: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs, type) { type in names() }

    fun visibleTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
