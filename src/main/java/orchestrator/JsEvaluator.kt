/*
 * Acts on a health verdict for the orchestrator's WebView. When the WebView is healthy, it runs
 * the script and hands the result to the callback. When it is not, it stops during initialization,
 * queues the script and restarts the orchestrator, or reports the failure. Note that invoke
 * receives (healthy, reason) while evaluate takes the two arguments swapped.
 */
package orchestrator

import app.diagnostics.RemoteLog
import app.state.InitState

internal class JsEvaluator(
    private val orchestrator: SdkOrchestrator,
    private val script: String,
    private val reviveOnFailure: Boolean,
    private val callback: ((String?) -> Unit)?
) : (Boolean, String) -> Unit {

    override fun invoke(isHealthy: Boolean, reason: String) {
        evaluate(reason, isHealthy)
    }

    fun evaluate(reason: String, isHealthy: Boolean) {
        if (isHealthy) {
            val webView = orchestrator.orcaWebView
            if (webView != null) {
                // The result arrives asynchronously through the WebView's value callback.
                webView.evaluateJavascript(script) { webViewMessageResponse ->
                    deliverEvaluationResult(script, callback, webViewMessageResponse)
                }
                return
            }
        } else {
            // While the state is initializing, the request ends here without queueing, restarting
            // or calling back.
            if (orchestrator.sdkStateHolder.status == InitState.initializing) {
                return
            }
            if (reviveOnFailure) {
                val crashMsg = "$reason. js-message: [$script] callback: [$callback] sdk status: [${orchestrator.sdkStateHolder.status}] restarting orca."
                RemoteLog.postEvent("TROrchestrator.evaluateJavascript", crashMsg, null, "orca_revive", "revive_attempt", null)
                // The script and its callback are queued under a lock on the orchestrator, before
                // the restart, so they stay paired.
                synchronized(orchestrator) {
                    orchestrator.pendingTransactions.add(PendingTransaction(script, callback))
                }
                orchestrator.restart()
                return
            }
            // Without a revive the call fails: its error callback is told and the failure logged.
            SdkOrchestrator.reportFailedEvaluation(orchestrator, script, callback, false)
        }
    }

    companion object {
        @JvmStatic
        fun deliverEvaluationResult(
            message: String,
            callback: ((String?) -> Unit)?,
            webViewMessageResponse: String?
        ) {
            // A null callback discards the result.
            callback?.invoke(webViewMessageResponse)
        }
    }
}
