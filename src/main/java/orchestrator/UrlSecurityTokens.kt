package orchestrator

import android.net.Uri
import android.net.UrlQuerySanitizer
import android.webkit.WebView
import app.bridge.MinoLinSdk
import app.state.LogMode
import com.minolin.tapsdk.SdkEventDetail

/**
 * Signs URLs loaded into orca with the current placement's security hash.
 *
 * Everything here reads state off MinoLinSdk (current placement,
 * session cache, pending tag list) but writes nothing.
 */
internal object UrlSecurityTokens {
    /**
     * Returns [url] with sec_token/sec_timestamp query params set from the
     * current placement's security hash, or null when no hash is available
     * or the URL would not change.
     */
    fun appendSecurityParams(url: String): String? {
        val placement = MinoLinSdk.currentPlacement
        // Returns null when there is no current placement, no tag or no cached hash for that tag.
        val tag = placement?.tag ?: return null
        val sessionHash = MinoLinSdk.sessionCache?.get(tag) ?: return null
        // A hash missing its token or timestamp throws here; loadUrlWithToken catches this and
        // reports it to orca.
        val secToken = sessionHash.secToken!!
        val secTimestamp = sessionHash.secTimestamp!!
        val params = hashMapOf(
            "sec_token" to secToken,
            "sec_timestamp" to secTimestamp
        )
        var newUrl = url
        params.forEach { (parameter, value) ->
            // read the value from the URL built so far
            val sanitizedValue = UrlQuerySanitizer(newUrl).getValue(parameter)
            if (sanitizedValue == null) {
                newUrl = Uri.parse(newUrl)
                    .buildUpon()
                    .appendQueryParameter(parameter, value)
                    .build()
                    .toString()
            } else if (sanitizedValue != value) {
                // This replaces every occurrence of the old value's text anywhere in the URL, not
                // only inside that parameter.
                newUrl = newUrl.replace(sanitizedValue, value)
            }
        }
        return if (newUrl != url) newUrl else null
    }

    /**
     * If [url] contains one of the pending tags, loads the signed URL into
     * [view] and returns true. Returns null when nothing was loaded;
     * exceptions are reported to orca.
     */
    fun loadUrlWithToken(view: WebView, url: String?): Boolean? {
        try {
            // A null url becomes the text "null", which is then matched against the tags.
            val urlText = url.toString()
            val tags = MinoLinSdk.pendingTags
            if (tags == null || tags.isEmpty()) return null

            for (tag in tags) {
                if (urlText.contains(tag)) {
                    // The first matching tag decides. If signing changes nothing, the method
                    // returns null without loading and without trying further tags.
                    val signedUrl = appendSecurityParams(urlText) ?: return null
                    view.loadUrl(signedUrl)
                    return true
                }
            }
        } catch (exception: Exception) {
            val errorDetail = SdkEventDetail("[didLoadUrlWithToken] ${exception.message}", "TRWebViewActivity")
            MinoLinSdk.sdkInstance?.captureSdkEvent(
                errorDetail,
                LogMode.ERROR,
                false
            )
        }
        return null
    }
}
