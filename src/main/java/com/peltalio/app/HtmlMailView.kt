/*
 * Renders an email's HTML in a WebView inside Compose, and lets a shared state value drive the
 * view's height. The raw HTML is wrapped with the font CSS on a background dispatcher through
 * produceState. Until that finishes the document is null and nothing loads. The update lambda
 * loads each new document once, using the WebView's tag to remember what it already shows.
 * MailWebViewClient writes measured heights back into heightDp, and the AndroidView's height
 * modifier reads that value, so the view resizes to its content.
 */
package com.peltalio.app

import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.peltalio.app.core.HtmlMail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Bundled font faces injected into the wrapped mail document.
private const val FONT_CSS =
    "@font-face{font-family:'Vazirmatn';src:url('file:///android_res/font/vazirmatn_regular.ttf');}@font-face{font-family:'Vazirmatn';font-weight:bold;src:url('file:///android_res/font/vazirmatn_bold.ttf');}"

@Composable
fun HtmlMailView(html: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Starts at 320 dp and resets to that whenever html changes, because remember is keyed on
    // html; the client later replaces it with the measured height.
    val heightDp = remember(html) { mutableStateOf(320) }

    // Keyed on html, so a new message cancels the previous wrapping coroutine and the value
    // restarts as null.
    val docState = produceState<String?>(null, html) {
        value = withContext(Dispatchers.Default) {
            HtmlMail.wrap(html, FONT_CSS)
        }
    }
    val doc = docState.value

    // Remembered per doc, so AndroidView gets a new update lambda only when the wrapped document
    // changes.
    val update = remember(doc) {
        { wv: WebView ->
            if (doc != null && wv.tag != doc) {
                wv.tag = doc
                wv.webViewClient = MailWebViewClient(ctx, density, heightDp)
                wv.loadDataWithBaseURL(null, doc, "text/html", "utf-8", null)
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White),
    ) {
        AndroidView(
            factory = { c ->
                WebView(c).apply {
                    // WRAP_CONTENT lets the WebView report its full content height when measured,
                    // while the Compose height modifier still decides the on-screen size.
                    layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                    setBackgroundColor(android.graphics.Color.WHITE)
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false

                    // Scripts, storage, form saving, geolocation and file or content access are
                    // switched off, while images and network loads stay on so remote pictures in
                    // the mail still appear.
                    settings.apply {
                        javaScriptEnabled = false
                        javaScriptCanOpenWindowsAutomatically = false
                        setSupportMultipleWindows(false)

                        allowFileAccess = false
                        allowContentAccess = false
                        allowFileAccessFromFileURLs = false
                        allowUniversalAccessFromFileURLs = false

                        domStorageEnabled = false
                        databaseEnabled = false
                        saveFormData = false
                        savePassword = false
                        setGeolocationEnabled(false)

                        loadsImagesAutomatically = true
                        blockNetworkImage = false
                        blockNetworkLoads = false
                        // Compatibility mode lets some plain http resources, such as images, load
                        // inside a page that would otherwise refuse mixed content.
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                        // A wide viewport with overview mode scales wide mail layouts down to the
                        // screen width, and pinch zoom stays available without on-screen zoom
                        // buttons.
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        setSupportZoom(true)
                        builtInZoomControls = true
                        displayZoomControls = false
                        // Fixed at 100 so the system font-size setting does not rescale the mail
                        // text and change its measured height.
                        textZoom = 100

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            setSafeBrowsingEnabled(true)
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Keeps the mail's own colours on the white background instead of
                            // letting the WebView darken them automatically.
                            forceDark = WebSettings.FORCE_DARK_OFF
                        }
                    }
                    // Shares heightDp with this composable, closing the measure-and-resize loop.
                    webViewClient = MailWebViewClient(ctx, density, heightDp)
                }
            },
            modifier = Modifier.fillMaxWidth().height(heightDp.value.dp),
            onRelease = { wv ->
                wv.stopLoading()
                wv.webViewClient = WebViewClient()
                wv.destroy()
            },
            update = update,
        )
    }
}
