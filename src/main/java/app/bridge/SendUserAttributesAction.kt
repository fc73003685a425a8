package app.bridge

import com.minolin.tapsdk.callback.TRErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class SendUserAttributesAction(
    private val errorCallback: TRErrorCallback, private val attributesJson: String, private val clearPreviousAttributes: Boolean?
) : () -> Unit {

    override fun invoke() {
        if (MinoLinSdk.tagReported) {
            // A null instance with tagReported set drops the call without reporting an error.
            MinoLinSdk.sdkInstance?.let { sdk ->
                sdk.userAttributesErrorCallback = errorCallback
                // The error callback is set first so errors from this call reach it. The attributes
                // JSON is quoted as a JS string literal, and a null clear flag is written as null.
                sdk.evaluateOnMain("sendUserAttributes(${JSONObject.quote(attributesJson)}, $clearPreviousAttributes)")
            }
        } else {
            // Not ready yet: report the error on the main thread instead
            CoroutineScope(Dispatchers.Main).launch {
                notInitializedErrorCoroutine(errorCallback)
            }
        }
    }
}
