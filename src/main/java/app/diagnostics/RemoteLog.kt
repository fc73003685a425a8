package app.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object RemoteLog {

    /**
     * Fire-and-forget. Each call starts a new IO-dispatcher scope that is not tied to any
     * lifecycle, and no result or error reaches the caller.
     */
    fun postEvent(
            tag: String,
            message: String,
            throwable: Throwable? = null,
            logCategory: String? = null,
            logCategoryDetail: String? = null,
            eventData: JSONObject? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            postEventCoroutine(tag, message, throwable, logCategory, logCategoryDetail, eventData)
        }
    }

}
