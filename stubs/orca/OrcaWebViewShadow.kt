/*
 * Stand-in, not the SDK's code: a Robolectric shadow of android.webkit.WebView that plays the
 * browser. A URL load is handed to the orca replacement (Orca) and, as a browser would, reported
 * to the WebViewClient as a finished page; chrome://crash crashes the renderer instead, which the
 * WebViewClient is told of as the system tells it. Each evaluated script goes to Orca and its
 * answer comes back to the ValueCallback on the main thread; click follows a link as a browser does.
 * Registered in robolectric.properties.
 */
package orca

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class OrcaWebViewShadow : ShadowWebView() {
    @RealObject
    lateinit var view: WebView

    /** The user follows a link: the WebViewClient may take the navigation over, else the page loads it. */
    fun click(url: String) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (webViewClient?.shouldOverrideUrlLoading(view, request) != true) view.loadUrl(url)
    }

    @Implementation
    override fun loadUrl(url: String) {
        if (url == "chrome://crash") {
            Handler(Looper.getMainLooper()).post {
                webViewClient?.onRenderProcessGone(view, object : RenderProcessGoneDetail() {
                    override fun didCrash() = true
                    override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_WAIVED
                })
            }
            return
        }
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
        Handler(Looper.getMainLooper()).post { Orca.onPageLoaded(view, url) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Handler(Looper.getMainLooper()).post {
            val answer = Orca.evaluate(view, script)
            callback?.onReceiveValue(answer)
        }
    }

}
