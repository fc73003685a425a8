package app.bridge

import com.minolin.tapsdk.callback.TRErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class SendUserAttributesAction(
    private val errorCallback: TRErrorCallback, private val attributeName: String, private val attributeValue: Boolean?
) : () -> Unit {

    override fun invoke() {
        if (MinoLinSdk.tagReported) {
            // A null instance with tagReported set drops the call without reporting an error.
            MinoLinSdk.sdkInstance?.let { sdk ->
                sdk.userAttributesErrorCallback = errorCallback
                // The error callback is set first so errors from this call reach it. The name is
                // escaped into a JS string literal, and a null value is written as null.
                sdk.evaluateOnMain("sendUserAttributes(${JSONObject.quote(attributeName)}, $attributeValue)")
            }
        } else {
            // Not ready yet: report the error on the main thread instead
            CoroutineScope(Dispatchers.Main).launch {
                notInitializedErrorCoroutine(errorCallback)
            }
        }
    }
}
