/*
 * Shows content for a placement from a coroutine. If initialization is running, it suspends until
 * that ends and stops with an error if the state is not then initialized. Otherwise it switches to
 * the main thread and checks the placement. It then stores the callbacks, activity and placement
 * in shared SDK fields and asks the web layer to show it.
 */
package app.bridge

import android.app.Activity
import app.diagnostics.OrcaJobManager
import app.diagnostics.RateLimitedLogger
import app.error.ErrorMessages
import app.params.PlacementRegistry
import app.state.InitState
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import org.json.JSONObject

internal class ShowContentAfterInitTask(
    private val errorCallback: TRErrorCallback,
    private val placementId: String,
    private val contentCallback: TRContentCallback?,
    private val activity: Activity?,
    private val extras: HashMap<*, *>?,
) {
    suspend operator fun invoke() = coroutineScope {
        // A running initialization must finish successfully before content can be shown
        if (MinoLinSdk.stateHolder.status == InitState.initializing) {
            OrcaJobManager.waitForInit()
            // The wait can end without success, so any state other than initialized stops here and
            // the show call is never sent.
            if (MinoLinSdk.stateHolder.status != InitState.initialized) {
                errorCallback.onMinoLinDidError(
                    TRError(
                        6000,
                        "${ErrorMessages.getErrorMessage(11)} -> [${MinoLinSdk.stateHolder.status}]"
                    )
                )
                RateLimitedLogger.log(
                    "showContentForPlacement",
                    "sdk took too long to initialize. sdk-state: ${MinoLinSdk.stateHolder.status}. placement: $placementId."
                )
                return@coroutineScope
            }
        }
        // The checks and the shared MinoLinSdk fields are handled on the main thread.
        withContext(Dispatchers.Main) {
            if (MinoLinSdk.canShowContent(placementId, errorCallback, "showContentForPlacement")) {
                MinoLinSdk.sdkInstance?.let { sdk ->
                    sdk.contentCallback = contentCallback
                    sdk.placementErrorCallback = errorCallback
                    // Only a weak reference is stored, so this field does not keep the activity
                    // alive; a null activity clears it.
                    MinoLinSdk.activityRef = activity?.let { WeakReference(it) }
                    MinoLinSdk.currentPlacement = PlacementRegistry.findPlacement(placementId)
                    // Without extras the value is an empty string. In both cases it is quoted as a
                    // JS string, so the script gets the extras JSON as text.
                    val extrasJSONString =
                        extras?.let { JSONObject(extras) } ?: ""
                    sdk.evaluateOnMain(
                        "showContentForPlacement(${JSONObject.quote(placementId)}, ${JSONObject.quote(extrasJSONString.toString())})"
                    )
                }
            }
        }
    }
}
