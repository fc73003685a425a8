/*
 * Shows one survey for a placement from a coroutine. It first waits for any running
 * initialization, then checks the placement on the main thread. Next it stores the callbacks and
 * placement in shared SDK fields. Finally it calls the web layer with the placement, survey id and
 * extras as quoted strings.
 */
package app.bridge

import app.diagnostics.OrcaJobManager
import app.params.PlacementRegistry
import app.state.InitState
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ShowSurveyAfterInitTask(
    private val placementId: String,
    private val errorCallback: TRErrorCallback,
    private val contentCallback: TRContentCallback?,
    private val extras: HashMap<*, *>?,
    private val surveyId: String,
) {
    suspend operator fun invoke() = coroutineScope {
        // Wait for a running initialization before showing the survey
        if (MinoLinSdk.stateHolder.status == InitState.initializing) {
            OrcaJobManager.waitForInit()
        }
        // Unlike the content task, the state after waiting is not checked here, so the main-thread
        // check runs whatever the outcome of initialization.
        withContext(Dispatchers.Main) {
            if (MinoLinSdk.canShowContent(placementId, errorCallback, "showSurveyForPlacement")) {
                MinoLinSdk.sdkInstance?.let { sdk ->
                    sdk.contentCallback = contentCallback
                    sdk.placementErrorCallback = errorCallback
                    MinoLinSdk.currentPlacement = PlacementRegistry.findPlacement(placementId)
                    val extrasJSONString = extras?.let { JSONObject(extras) } ?: ""
                    sdk.evaluateOnMain(
                        "showSurveyForPlacement(${JSONObject.quote(placementId)}, ${JSONObject.quote(surveyId)}, ${JSONObject.quote(extrasJSONString.toString())})"
                    )
                }
            }
        }
    }
}
