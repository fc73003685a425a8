/*
 * Handles the init payload that orca delivers through the JS interface, which receives this
 * handler from SdkOrchestrator.configureWebView. It adopts the payload's user identifier, marks
 * the SDK initialized and sends a tag to orca, then takes one of two paths. During a restart it
 * cancels the restart timer, logs the revival and drains the pending transaction queue under the
 * orchestrator's lock. Otherwise it tells orca which native callbacks exist and fires the ready
 * callback.
 */
package orchestrator

import app.diagnostics.RemoteLog
import app.diagnostics.TimerRegistry
import app.params.SdkFeatureToggles
import app.state.InitState
import com.minolin.tapsdk.internal.models.TRInitPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitPayloadHandler(
    private val orchestrator: SdkOrchestrator
) : (TRInitPayload) -> Unit {
    override fun invoke(initPayload: TRInitPayload) {
        if(orchestrator.userIdentifier != initPayload.userIdentifier) {
            orchestrator.userIdentifier = initPayload.userIdentifier
        }

        orchestrator.sdkStateHolder.status = InitState.initialized

        orchestrator.evaluateOnMain("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")

        if (orchestrator.restartPending) { // a restart is in progress
            // clear the restart timer
            TimerRegistry.cancelTimer("restartTimer")

            RemoteLog.postEvent(
                "TROrchestrator.sdkInitCallback",
                "pending transactions: ${orchestrator.pendingTransactions}",
                null,
                "orca_revive",
                "revive_success",
                null
            )

            // Cleared before the queue is drained; the timer was cancelled above, so its expiry
            // check cannot mark this restart as failed.
            orchestrator.restartPending = false
            synchronized(orchestrator) {
                // run or fail the transactions queued during the restart
                if (orchestrator.pendingTransactions.isNotEmpty()) {
                    // Read once per drain. When on, every queued message is evaluated again with
                    // its callback; when off, each is failed with isRetry true, which skips the
                    // remote log.
                    val retryOnRestart = SdkFeatureToggles.isToggleEnabled("retry_last_callback_on_restart")
                    orchestrator.pendingTransactions.forEach { task ->
                        if (retryOnRestart) {
                            CoroutineScope(Dispatchers.Main).launch(
                                block = JsEvaluationTask(orchestrator, task.message, false, task.callback)
                            )
                        } else {
                            SdkOrchestrator.reportFailedEvaluation(orchestrator, task.message, task.callback, true)
                        }
                    }
                    orchestrator.pendingTransactions.clear()
                }
            }
        } else {
            // tell orca which callbacks are set at the native layer
            SdkOrchestrator.notifyRewardCallbackAvailable(orchestrator.jsInterface?.rewardCallback)
            SdkOrchestrator.notifyQqDataCallbackAvailable(orchestrator.jsInterface?.qqDataCallback)
            // Only reached on an init that is not a restart, so the ready callback is not fired
            // again after a revival.
            orchestrator.sdkReadyCallback?.onMinoLinSdkReady()
        }
    }
}
