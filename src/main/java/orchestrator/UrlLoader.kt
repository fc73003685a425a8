/*
 * Removes every double quote from the target and loads it only if URLUtil accepts it; null targets
 * are ignored.
 */
package orchestrator

import android.webkit.URLUtil
import android.webkit.WebView

internal class UrlLoader(
    private val webView: WebView
) : (String?) -> Unit {
    override fun invoke(targetUrl: String?) {
        targetUrl?.replace("\"", "")?.let { url ->
            if (URLUtil.isValidUrl(url)) {
                webView.loadUrl(url)
            }
        }
    }
}
