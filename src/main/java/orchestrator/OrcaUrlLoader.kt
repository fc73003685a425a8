/*
 * Loads the given URL into the orchestrator's WebView as a suspend block. Without an internet
 * connection it fails early with error 1005 and never touches the status.
 */
package orchestrator

import app.diagnostics.NetworkUtils
import app.state.InitState
import com.minolin.tapsdk.models.TRError
import kotlinx.coroutines.CoroutineScope

internal class OrcaUrlLoader(private val orchestrator: SdkOrchestrator, private val url: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    fun run() {
        if (!NetworkUtils.isInternetConnected(orchestrator.applicationContext)) {
            orchestrator.errorCallback.onMinoLinDidError(TRError(1005, "Unknown network error"))
            return
        }
        // The status is set before loadUrl, so it already reads initializing while the page loads.
        orchestrator.sdkStateHolder.status = InitState.initializing
        orchestrator.orcaWebView?.loadUrl(url)
    }
}
