/*
 * Fire-and-forget entry point that moves event posting off the caller's thread.
 */
package app.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object RemoteLog {

    fun postEvent(
            caller: String,
            details: String,
            throwable: Throwable? = null,
            logCategory: String? = null,
            logCategoryDetail: String? = null,
            eventData: JSONObject? = null
    ) {
        // A new scope per call with no retained Job, so the caller returns at once and the post
        // cannot be cancelled or awaited.
        CoroutineScope(Dispatchers.IO).launch {
            postEventCoroutine(caller, details, throwable, logCategory, logCategoryDetail, eventData)
        }
    }

}
