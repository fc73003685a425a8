/*
 * Hands a possibly null reward callback to the SDK's JS interface, and notifies the orchestrator
 * only when an SDK instance exists.
 */
package app.bridge

import orchestrator.SdkOrchestrator
import com.minolin.tapsdk.callback.TRRewardCallback

internal class ResetRewardCallbackAction(
    private val rewardCallback: TRRewardCallback?
) : () -> Unit {

    override fun invoke() {
        MinoLinSdk.sdkInstance?.jsInterface?.resetRewardCallback(rewardCallback)
        if (MinoLinSdk.sdkInstance != null) SdkOrchestrator.notifyRewardCallbackAvailable(rewardCallback)
    }
}
