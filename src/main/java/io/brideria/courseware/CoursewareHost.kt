/*
 * Places one transparent WebView inside a host FrameLayout in boardRoot and shows, loads or hides
 * it from each frame passed to sync. sync reads the courseware layer, starts a load only when the
 * URL or resource id changes, and applies the frame's viewport scale and offset to the host so the
 * page moves with the board. Load progress is reported through onCoursewareStatus as "loading",
 * "ready" or "error", and a ready event also goes out through send. The page's own messages come
 * in through a JavaScript interface and are forwarded through send. The stored URL, resource id
 * and failure flag are shared between sync and the WebView callbacks, and destroy is meant to be
 * the last call.
 */
package io.brideria.courseware

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import io.brideria.BrideRiaView
import io.brideria.bridge.CoursewareRead
import io.brideria.bridge.PlatformEvents
import org.json.JSONObject

/**
 * Android board HTML courseware WebView.
 *
 * WebView 作为 board_root 子 View 跟随同一 viewport transform，非独立相机。
 */
class CoursewareHost(
    private val boardRoot: FrameLayout,
    private val brideRiaView: BrideRiaView,
    private val send: (String) -> Unit,
    private val onCoursewareStatus: (
        resourceId: String,
        status: String,
        webviewUrl: String?,
    ) -> Unit,
) {
    /**
     * The viewport transform is applied to this container rather than to the WebView, so the
     * WebView inherits scale and translation from its parent.
     */
    private val transformHost = FrameLayout(boardRoot.context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
    }

    private val webView: WebView
    private var coursewareUrl: String? = null
    private var coursewareResourceId: String? = null
    /** Set when the current url's main frame fails, so its finish is not reported as ready. */
    private var coursewareLoadFailed = false

    init {
        boardRoot.clipChildren = true
        // indexOfChild returns -1 when brideRiaView is not a child, and that becomes 0. Otherwise
        // the host is inserted at brideRiaView's index, so it draws beneath that view.
        val anchor = boardRoot.indexOfChild(brideRiaView).coerceAtLeast(0)
        boardRoot.addView(transformHost, anchor)
        webView = createWebView()
        transformHost.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // The host stays hidden until sync sees a webview-mode layer with both a URL and a
        // resource id.
        transformHost.visibility = View.GONE
    }

    /**
     * A missing layer, a non-webview render mode, or a blank URL or resource id hides the
     * courseware. The viewport is applied in every branch, even while hidden.
     */
    fun sync(frame: JSONObject?) {
        val layer = CoursewareRead.getCoursewareLayer(frame)
        val viewport = frame?.optJSONObject("viewport")
        if (layer == null || !CoursewareRead.isWebViewRenderMode(layer.optString("render_mode", null))) {
            hideCourseware()
        } else {
            val url = layer.optString("webview_url", null)?.takeIf { it.isNotBlank() }
            val resourceId = layer.optString("resource_id", null)?.takeIf { it.isNotBlank() }
            if (url == null || resourceId == null) {
                hideCourseware()
            } else {
                // Both keys are compared so that repeated frames do not reload the page. The same
                // URL with a new resource id still reloads and reports "loading".
                if (url != coursewareUrl || resourceId != coursewareResourceId) {
                    coursewareUrl = url
                    coursewareResourceId = resourceId
                    onCoursewareStatus(resourceId, "loading", url)
                    // The flag is cleared before the new load starts, so an earlier failure cannot
                    // suppress "ready" for this page.
                    coursewareLoadFailed = false
                    loadCoursewareUrl(url)
                }
                transformHost.visibility = View.VISIBLE
                brideRiaView.isWebViewCoursewareActive = true
            }
        }
        applyViewport(viewport)
    }

    fun destroy() {
        webView.stopLoading()
        webView.destroy()
        boardRoot.removeView(transformHost)
        brideRiaView.isWebViewCoursewareActive = false
    }

    /**
     * Clearing both keys makes the next sync with the same URL load it again. The about:blank load
     * still fires onPageFinished, but the null id makes that callback return without reporting.
     */
    private fun hideCourseware() {
        coursewareUrl = null
        coursewareResourceId = null
        transformHost.visibility = View.GONE
        webView.stopLoading()
        webView.loadUrl("about:blank")
        brideRiaView.isWebViewCoursewareActive = false
    }

    /**
     * A data:text/html URL with a comma has its payload decoded here. The payload is Base64 when
     * the part before the comma mentions base64, and percent-encoded otherwise. Any other URL, or
     * one without a comma, goes straight to loadUrl.
     */
    private fun loadCoursewareUrl(url: String) {
        if (url.startsWith("data:text/html", ignoreCase = true)) {
            val comma = url.indexOf(',')
            if (comma > 0) {
                val meta = url.substring(0, comma)
                val payload = url.substring(comma + 1)
                val html = if (meta.contains("base64", ignoreCase = true)) {
                    Base64.decode(payload, Base64.DEFAULT).toString(Charsets.UTF_8)
                } else {
                    Uri.decode(payload)
                }
                // A null base URL means relative links in the inline HTML have no origin to
                // resolve against.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                return
            }
        }
        webView.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView = WebView(boardRoot.context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
        // Page script reaches this object as BrideRiaBridge and calls postMessage with a JSON
        // string.
        addJavascriptInterface(H5Bridge { json -> forwardH5Message(json) }, "BrideRiaBridge")
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Nothing is reported unless a courseware is current and its main frame has not
                // failed.
                val resourceId = coursewareResourceId ?: return
                val webviewUrl = coursewareUrl ?: return
                if (coursewareLoadFailed) return
                onCoursewareStatus(resourceId, "ready", webviewUrl)
                send(PlatformEvents.coursewareReady(resourceId))
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Errors on subresources such as images or scripts are ignored. Only a main-frame
                // failure marks the load as failed.
                if (request?.isForMainFrame != true) {
                    return
                }
                val resourceId = coursewareResourceId ?: return
                val webviewUrl = coursewareUrl ?: return
                coursewareLoadFailed = true
                onCoursewareStatus(resourceId, "error", webviewUrl)
            }

            // Returning false keeps every navigation inside this WebView.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean = false
        }
    }

    /**
     * Text that is not a JSON object makes the JSONObject constructor throw. runCatching drops
     * that message, and it also drops any exception from send.
     */
    private fun forwardH5Message(json: String) {
        runCatching {
            send(PlatformEvents.h5CoursewareMessage(JSONObject(json)))
        }
    }

    private fun applyViewport(viewport: JSONObject?) {
        // A null viewport leaves the previous transform in place.
        viewport ?: return
        // Scale arrives as a percentage, so 150 becomes 1.5 and a missing value becomes 1.0.
        val sc = viewport.optDouble("scale", 100.0) / 100.0
        val sx = viewport.optDouble("offset_x", 0.0).toFloat()
        val sy = viewport.optDouble("offset_y", 0.0).toFloat()
        // With the pivot at the top-left corner, scale 200 and offset_x 10 map host x = 5 to 5 × 2
        // + 10 = 20 in boardRoot.
        transformHost.pivotX = 0f
        transformHost.pivotY = 0f
        transformHost.translationX = sx
        transformHost.translationY = sy
        transformHost.scaleX = sc.toFloat()
        transformHost.scaleY = sc.toFloat()
    }

    private class H5Bridge(
        private val onMessage: (String) -> Unit,
    ) {
        @JavascriptInterface
        fun postMessage(json: String) {
            onMessage(json)
        }
    }
}
