package app.bridge

import app.bridge.MinoLinSdk
import com.minolin.tapsdk.callback.TRQQDataCallback

internal class ResetQQDataCallbackAction(
    private val qqDataCallback: TRQQDataCallback
) : () -> Unit {

    override fun invoke() {
        Orchestrator.sdkInstance?.jsInterface?.resetQQDataCallback(qqDataCallback)
        // Availability is announced whenever an instance exists, even if its jsInterface is null.
        if (Orchestrator.sdkInstance != null) MinoLinSdk.notifyQqDataCallbackAvailable(qqDataCallback)
    }
}
