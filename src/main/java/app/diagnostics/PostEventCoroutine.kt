/*
 * Builds one JSON event from the message, an optional stack trace and current SDK state, then
 * posts it synchronously through HttpClient on the calling thread. It is not a suspend function;
 * RemoteLog runs it on an IO coroutine, and every failure, network errors included, is swallowed.
 */
package app.diagnostics

import android.util.Log
import app.bridge.MinoLinSdk
import app.params.ParameterStorage
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter

internal fun postEventCoroutine(
        tag: String,
        message: String,
        throwable: Throwable? = null,
        logCategory: String? = null,
        logCategoryDetail: String? = null,
        eventData: JSONObject? = null
) {
    var msg = message

    // Add on exception stack trace
    throwable?.let {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        it.printStackTrace(pw)
        // The full stack trace text follows the message after one space.
        msg += " ${sw.toString()}"
    }

    try {
        val client = HttpClient(headers=ParameterStorage.buildHeaders())
        var eventPayload = JSONObject()
        // Always Log.INFO, whatever the event.
        eventPayload.put("log_level", Log.INFO)
        eventPayload.put("platform_type", "sdk")
        eventPayload.put("tag", tag)
        eventPayload.put("active_placement_tag", MinoLinSdk.currentPlacement?.tag ?: "none")
        eventPayload.put("app_in_foreground", MinoLinSdk.dialogVisible)
        eventPayload.put("webview_type_open", MinoLinSdk.webViewType.parameterValue)
        eventPayload.put("message", msg)
        // Optional fields are only added when non-null, so the key is absent rather than null.
        logCategory?.let { eventPayload.put("log_category", it) }
        logCategoryDetail?.let { eventPayload.put("log_category_detail", it) }
        eventData?.let { eventPayload.put("event_data", it) }
        client.post(eventPayload.toString())
    } catch(t: Throwable) {}
}
