/*
 * Relays each BackButtonState to the orchestrator's onRestartCallback, doing nothing while it is
 * null.
 */
package orchestrator

import app.state.BackButtonState

internal class StateForwarder(private val orchestrator: SdkOrchestrator) :
    (BackButtonState) -> Unit {

    override fun invoke(webViewState: BackButtonState) {
        orchestrator.onRestartCallback?.invoke(webViewState)
    }
}
