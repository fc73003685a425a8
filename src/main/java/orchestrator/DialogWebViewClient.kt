/*
 * Controls navigation for the dialog's popup WebView: links under the legal prefix open in a
 * separate simple web view activity, other valid URLs are loaded explicitly, and the rest are left
 * to the WebView. Every page finish and load error is reported to the shared SDK instance as a
 * handleSurveyWallRedirect call. That call is also kept in the activity's pendingMessage, which
 * the touch handler includes in its revive log. A render process crash destroys the SDK's popup
 * WebView and dismisses the dialog.
 */
package orchestrator

import android.content.Intent
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.MinoLinSdk
import app.diagnostics.RemoteLog
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.internal.webview.TRSimpleWebView
import org.json.JSONObject

/**
 * A [WebViewClient] that manages navigation and the WebView lifecycle for the [TRDialogActivity].
 */
internal class DialogWebViewClient(
    private val activity: TRDialogActivity
) : WebViewClient() {

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // The cast throws if the view has no ViewGroup parent; runCatching keeps that from
        // stopping the cleanup below.
        runCatching {
            (view?.parent as ViewGroup).removeView(view)
        }
        // A default client is swapped in before destroy, so later callbacks no longer reach this
        // client.
        MinoLinSdk.sdkInstance?.popupWebView?.webViewClient = WebViewClient()
        MinoLinSdk.sdkInstance?.popupWebView?.destroy()
        MinoLinSdk.sdkInstance?.popupWebView = null

        RemoteLog.postEvent(
            "TRDialogActivity.initWebView",
            "content webview received onRenderProcessGone from system to reclaim resources.",
            null
        )

        activity.dismissAndFinish()
        // Returning true reports the crash as handled, so the app process survives.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val urlString = request.url.toString()
        if (urlString.startsWith("https://www.vendor.example/legal/")) {
            val url = request.url
            val intent = Intent(activity, TRSimpleWebView::class.java)
            intent.data = url
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            return true
        }

        // Valid URLs are loaded explicitly and the request cancelled, so the page loads once;
        // anything else the WebView handles itself.
        if (URLUtil.isValidUrl(urlString)) {
            view.loadUrl(urlString)
            return true
        }
        return false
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
     * Stores the page's URL and the load error, if any, as a handleSurveyWallRedirect call and passes it to the SDK.
     */
    private fun reportRedirectError(view: WebView?, error: WebResourceError?) {
        val code = error?.errorCode
        val description = error?.description
        val failingUrl = view?.url

        // On a successful load the error is null, so the call reads
        // handleSurveyWallRedirect("<url>", "null", 'null'); JSONObject.quote escapes the URL and
        // the description for the script.
        activity.pendingMessage = "handleSurveyWallRedirect(${JSONObject.quote(failingUrl.toString())}, ${JSONObject.quote(description.toString())}, '$code')"

        MinoLinSdk.sdkInstance?.evaluateOnMain(activity.pendingMessage)
    }
}
