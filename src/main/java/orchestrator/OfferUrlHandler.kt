/*
 * Opens an offer URL in whichever app handles an ACTION_VIEW intent, started from the WebView's
 * context. Any exception, such as no matching app, is reported to the SDK as an error event
 * instead of propagating.
 */
package orchestrator

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import app.bridge.MinoLinSdk
import app.state.LogMode
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal class OfferUrlHandler(
    private val activity: TRWebViewActivity,
    private val webView: WebView
) : (String) -> Unit {
    override fun invoke(offerUrl: String) {
        val context = webView.context
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offerUrl)))
        } catch (throwable: Exception) {
            val detail = "[handleOfferNavigation] ${throwable.message}"
            MinoLinSdk.sdkInstance?.captureSdkEvent(SdkEventDetail(detail, "TRWebViewActivity"), LogMode.ERROR, false)
        }
    }
}
