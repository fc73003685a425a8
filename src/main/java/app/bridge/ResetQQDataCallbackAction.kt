/*
 * Hands a possibly null QQ data callback to the SDK's JS interface, and notifies the orchestrator
 * only when an SDK instance exists.
 */
package app.bridge

import orchestrator.SdkOrchestrator
import com.minolin.tapsdk.callback.TRQQDataCallback

internal class ResetQQDataCallbackAction(
    private val qqDataCallback: TRQQDataCallback?
) : () -> Unit {

    override fun invoke() {
        MinoLinSdk.sdkInstance?.jsInterface?.resetQQDataCallback(qqDataCallback)
        if (MinoLinSdk.sdkInstance != null) SdkOrchestrator.notifyQqDataCallbackAvailable(qqDataCallback)
    }
}
