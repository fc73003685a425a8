/*
 * Is the WebViewClient of a DialogNonActivity's content web view. Each finished load or load error
 * is reported to the page script through injectRedirectScript, which also writes the controller's
 * lastState that DialogNonActivityTouchHandler logs. Link clicks are split three ways: legal pages
 * go to TRSimpleWebView, other valid URLs load in place, and the rest are left to the web view. A
 * lost render process tears down the shared popup web view held by MinoLinSdk.sdkInstance and
 * closes the dialog.
 */
package orchestrator

import android.content.Intent
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.MinoLinSdk
import app.diagnostics.RemoteLog
import com.minolin.tapsdk.internal.webview.TRSimpleWebView

internal class DialogNonActivityWebViewClient(private val controller: DialogNonActivity) : WebViewClient() {

    /**
     * Detaches the dead view, discards the shared popup web view and closes the dialog. Returning
     * true tells the system the loss was handled, so the app process is not killed.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        if (view != null) {
            // Failures while detaching are ignored so the cleanup below still runs.
            try {
                // A view without a parent makes this cast fail, which the catch below absorbs.
                val parent: ViewParent = view.parent
                (parent as ViewGroup).removeView(view)
            } catch (ignored: Throwable) {
            }
        }

        // A plain client is swapped in before destroy so this handler no longer receives the popup
        // view's callbacks.
        MinoLinSdk.sdkInstance?.popupWebView?.webViewClient =
            WebViewClient() // Just set a dummy client

        // The popup web view is destroyed and then cleared, so later readers of popupWebView see
        // null rather than a dead view.
        MinoLinSdk.sdkInstance?.popupWebView?.destroy()
        MinoLinSdk.sdkInstance?.popupWebView = null

        RemoteLog.postEvent(
            "TRDialogNonActivity.initWebView",
            "content webview received onRenderProcessGone from system to reclaim resources.",
            null
        )

        // The dialog is closed only after the shared web view is discarded and the loss reported.
        controller.cancelAndHide()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val redirectUrl = request.url.toString()
        // Legal pages open in a separate activity, not in this dialog. True is returned even when
        // there is no activity, so the web view never loads them.
        if (redirectUrl.startsWith("https://www.survey-partner.example/legal/")) {
            val uri = request.url
            // The top activity may be null, and then the legal page is not opened at all.
            val topActivity = controller.currentActivity()
            if (topActivity != null) {
                val intent = Intent(topActivity, TRSimpleWebView::class.java)
                intent.setData(uri)
                // NEW_TASK is added to the intent that is started from the top activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                topActivity.startActivity(intent)
            }
            return true
        }
        // Any other valid URL is loaded in this view, once: the request itself is cancelled.
        if (URLUtil.isValidUrl(redirectUrl)) {
            view.loadUrl(redirectUrl)
            return true
        }
        // Strings URLUtil rejects are left to the web view's own handling.
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Each finished page is reported with a null error, so the error fields print as null.
        injectRedirectScript(view, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Load errors are reported as well, with their code and description.
        injectRedirectScript(view, error)
    }

    /**
     * Reports the current page to the page script and keeps the call in lastState. Null values
     * print as the text null. For example, url a'b with no error gives
     * handleSurveyWallRedirect('a\'b', 'null', 'null').
     */
    fun injectRedirectScript(view: WebView?, error: WebResourceError?) {
        // The error code is an Int, so it needs no escaping.
        val errorCode = error?.errorCode
        val errorMessage = error?.description?.let { escapeJs(it.toString()) }
        val url = view?.url?.let { escapeJs(it) }

        // lastState is set before the script runs and is kept even when there is no SDK instance
        // to run it.
        controller.lastState = "handleSurveyWallRedirect('$url', '$errorMessage', '$errorCode')"
        MinoLinSdk.sdkInstance?.let {
            it.evaluateOnMain(controller.lastState)
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private fun escapeJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
}
