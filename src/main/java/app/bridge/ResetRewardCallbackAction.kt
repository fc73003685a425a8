package app.bridge

import app.bridge.MinoLinSdk
import com.minolin.tapsdk.callback.TRRewardCallback

internal class ResetRewardCallbackAction(
    private val rewardCallback: TRRewardCallback
) : () -> Unit {

    override fun invoke() {
        Orchestrator.sdkInstance?.jsInterface?.resetRewardCallback(rewardCallback)
        // Availability is announced whenever an instance exists, even if its jsInterface is null.
        if (Orchestrator.sdkInstance != null) MinoLinSdk.notifyRewardCallbackAvailable(rewardCallback)
    }
}
