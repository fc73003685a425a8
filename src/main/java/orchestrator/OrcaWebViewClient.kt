/*
 * Handles the orchestrator WebView's lifecycle events. A lost render process tears the WebView
 * down and clears the orchestrator's reference to it. Page starts and HTTP errors are logged
 * locally only at debug level. Load errors are also recorded as SDK events, together with the
 * current SDK status.
 */
package orchestrator

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.diagnostics.LogSettings
import app.diagnostics.RemoteLog
import app.state.LogLevel
import app.state.LogMode
import com.minolin.tapsdk.SdkEventDetail

internal class OrcaWebViewClient(private val orchestrator: SdkOrchestrator) : WebViewClient() {

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Before API 26 the detail cannot report a crash, so a crash is assumed; from API 26 on, a
        // null detail gives null.
        var didCrash: Boolean? = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            didCrash = detail?.didCrash()
        }

        // The event is posted only while a WebView is still held, so a repeat signal after
        // teardown posts nothing.
        if (orchestrator.orcaWebView != null) {
            RemoteLog.postEvent(
                "TROrchestrator.configureWebViewClient",
                "orca webview received onRenderProcessGone from system to reclaim resources. didCrash: $didCrash.",
                null
            )
        }

        orchestrator.orcaWebView?.apply {
            // A plain client is swapped in before destroy so the dying view no longer calls back
            // into this one.
            webViewClient = WebViewClient() // Just set a dummy client
            destroy()
            orchestrator.orcaWebView = null
        }

        // Returning true tells the system the loss was handled, so the app process is not killed.
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val message = "Load url: $url"
        if (LogSettings.logLevel == LogLevel.DEBUG) Log.i(
            "[TR] TROrchestratorWebView",
            message
        )
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, response)
        val errorMsg = "onReceivedHttpError: $response"
        if (LogSettings.logLevel == LogLevel.DEBUG) Log.e(
            "[TR] TROrchestratorWebView",
            errorMsg
        )
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // A null error becomes "Unknown error", and a null request prints its URL as null.
        val errorMsg = error?.description ?: "Unknown error"
        val url = request?.url

        val message = "onReceivedError: $errorMsg url: $url sdk->[${orchestrator.sdkStateHolder.status}]"
        if (LogSettings.logLevel == LogLevel.DEBUG) Log.e("[TR] TROrchestrator", message)
        val event = SdkEventDetail(message, "TROrchestrator")
        // The event is captured at every log level, unlike the debug-only local log above.
        orchestrator.captureSdkEvent(event, LogMode.LOG, false)
    }
}
