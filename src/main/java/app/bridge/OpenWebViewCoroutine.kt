/*
 * Opens the SDK's web content either through MinoLinSdk.showWebView or by starting
 * TRWebViewActivity with the configuration JSON.
 */
package app.bridge

import android.content.Intent
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

fun openWebViewCoroutine() {
    var isFullscreen: Boolean = false
    // Fullscreen is chosen only when there is no webview configuration and the navigation bar is
    // not set to show 0; for example, no configuration at all gives fullscreen, while show == 0
    // takes the activity path.
    if (MinoLinSdk.configuration?.webview == null && (MinoLinSdk.configuration == null || MinoLinSdk.configuration?.navigationBar?.show == null || MinoLinSdk.configuration?.navigationBar?.show != 0)) {
        isFullscreen = true
    }

    if (isFullscreen) {
        MinoLinSdk.showWebView()
    }
    else {
        MinoLinSdk.placeholderIntent = Intent(MinoLinSdk.appContext, TRWebViewActivity::class.java)
        MinoLinSdk.placeholderIntent?.putExtra("configuration", MinoLinSdk.configJson)
        MinoLinSdk.placeholderIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MinoLinSdk.appContext?.startActivity(MinoLinSdk.placeholderIntent)
    }
}
