/*
 * Intercepts navigation and resource requests from the mail WebView and reports its rendered
 * height back to Compose. Navigation never happens inside the view: links with a supported scheme
 * are handed to an external activity, and every other link is dropped. Resource requests load
 * normally only for the allowed schemes, and all others get an empty response. After each page
 * finishes, the height is measured at once, again at fixed delays, and after the next visual state
 * commit, with each result written into the shared heightDp.
 */
package com.peltalio.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import java.io.ByteArrayInputStream
import kotlin.math.abs

// A WebViewClient that opens links in external apps, blocks every request except
// http(s), inline images and the bundled font, and auto-sizes the WebView to the
// rendered email height.
class MailWebViewClient(
    private val ctx: Context,
    private val density: Density,
    private val heightDp: MutableState<Int>,
) : WebViewClient() {

    /**
     * Always returns true, so the WebView itself never follows a link.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        when (url.scheme?.lowercase()) {
            "mailto", "tel", "http", "https" -> runCatching {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> {}
        }
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        val scheme = url.scheme?.lowercase()
        // For example, data:image/png passes, data:text/html is replaced, and file URLs outside
        // the font prefix are blocked.
        val allow = when (scheme) {
            "data" -> url.toString().startsWith("data:image", ignoreCase = true)
            "file" -> url.toString().startsWith("file:///android_res/font/vazirmatn")
            "http", "https" -> true
            else -> false
        }
        // Returning null lets the WebView load the request itself, while a non-null response
        // replaces the request's content.
        return if (allow) null else block()
    }

    /**
     * An empty text body, so a blocked resource loads as nothing.
     */
    private fun block(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    override fun onPageFinished(view: WebView, url: String?) {
        measure(view)
        // Re-measure a few times as the page keeps laying out after load.
        val h = Handler(Looper.getMainLooper())
        // Each delayed run checks attachment first, because the view may be released and destroyed
        // before the callback fires.
        intArrayOf(350, 1000, 2500, 5000).forEach { delay ->
            h.postDelayed({ if (view.isAttachedToWindow) measure(view) }, delay.toLong())
        }
        // Completes once the content present at this point has been drawn, so the measurement
        // reflects the first painted layout.
        view.postVisualStateCallback(1L, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) {
                if (view.isAttachedToWindow) measure(view)
            }
        })
    }

    private fun measure(view: WebView) {
        val w = view.width
        if (w <= 0) return
        // An exact current width with an unspecified height asks the WebView for its full content
        // height at that width.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val px = view.measuredHeight
        if (px <= 0) return
        with(density) {
            val dp = px.toDp().value.toInt()
            // Rejects heights outside 24..20000 dp and changes of 4 dp or less: against a stored
            // 320, a reading of 318 is dropped and 400 is stored, which avoids recomposing for
            // small jitter.
            if (dp in 24..20000 && abs(dp - heightDp.value) > 4) {
                heightDp.value = dp
            }
        }
    }
}
