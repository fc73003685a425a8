/*
 * Drives navigation and lifecycle for the full-screen survey WebView activity. A navigation first
 * goes to the token helper, and is loaded explicitly only while the WebView has no URL yet. Every
 * page finish and load error becomes a handleSurveyWallRedirect script call sent through the
 * shared SDK instance. A render process crash tears down the SDK's fallback WebView and closes the
 * activity.
 */
package orchestrator

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.MinoLinSdk
import app.diagnostics.RemoteLog
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import org.json.JSONObject

/**
 * A [WebViewClient] that controls navigation and reports page loads and errors for the [TRWebViewActivity].
 */
internal class ActivityWebViewClient(
    private val activity: TRWebViewActivity
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // A non-null result from the token helper means it took over the load, so the original
        // request is cancelled.
        if (UrlSecurityTokens.loadUrlWithToken(view, url) != null) return true

        // With no page loaded yet, the URL is loaded explicitly and the request cancelled;
        // afterwards, false lets the WebView follow the link itself.
        if (view.url == null) {
            view.loadUrl(url)
            return true
        }

        return false
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // The cast throws if the view is null or its parent is not a ViewGroup; runCatching
        // absorbs that so the cleanup below still runs.
        runCatching {
            (view?.parent as ViewGroup).removeView(view)
        }
        MinoLinSdk.sdkInstance?.fallbackWebView?.webViewClient = WebViewClient()
        MinoLinSdk.sdkInstance?.fallbackWebView?.destroy()
        MinoLinSdk.sdkInstance?.fallbackWebView = null

        RemoteLog.postEvent(
            "TRWebViewActivity.initWebView",
            "content webview received onRenderProcessGone from system to reclaim resources.",
            null
        )

        activity.finish()
        // Returning true tells the system the crash was handled, so the app process is not killed.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        reportRedirectError(view, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        reportRedirectError(view, error)
    }

    /**
     * Passes the page's URL and the load error, if any, to the SDK as a handleSurveyWallRedirect call.
     */
    private fun reportRedirectError(view: WebView?, error: WebResourceError?) {
        val code = error?.errorCode
        val description = error?.description
        val failingUrl = view?.url
        
        val clientMessage = "handleSurveyWallRedirect(${JSONObject.quote(failingUrl.toString())}, ${JSONObject.quote(description.toString())}, '$code')"

        MinoLinSdk.sdkInstance?.evaluateOnMain(clientMessage)
    }
}
