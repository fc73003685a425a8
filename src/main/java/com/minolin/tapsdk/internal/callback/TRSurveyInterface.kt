/*
 * Bridges a survey WebView's JavaScript to the SDK. Wall messages are passed back into the SDK
 * instance's JavaScript as a sdkMessageReceived call. Navigation payloads are decoded from JSON,
 * and their offer URL goes to the constructor callback.
 */
package com.minolin.tapsdk.internal.callback

import android.webkit.JavascriptInterface
import app.bridge.MinoLinSdk
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class TRSurveyInterface(private val offerNavigationCallback: (String) -> Unit) {
    @JavascriptInterface
    fun onSurveyWallMessage(surveyMessagePayload: String?) {
        surveyMessagePayload?.let {
            // A message is dropped when no SDK instance exists.
            MinoLinSdk.sdkInstance?.let { orchestrator ->
                // The payload is passed as one quoted JS string argument
                orchestrator.evaluateOnMain(
                    "sdkMessageReceived(${JSONObject.quote(surveyMessagePayload)})"
                )
            }
        }
    }

    @JavascriptInterface
    fun onHandleOfferNavigation(offerNavigationPayload: String?) {
        // ignoreUnknownKeys lets payloads carry extra fields, but malformed JSON still throws.
        val json = Json { ignoreUnknownKeys = true }
        offerNavigationPayload?.let { payload ->
            val navigationPayload =
                json.decodeFromString<TROfferNavigationPayload?>(payload)
            // Nothing is called when the payload decodes to null or has no offerUrl.
            navigationPayload?.offerUrl?.let {
                offerNavigationCallback(it)
            }
        }
    }
}
