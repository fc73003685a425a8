/*
 * Applies back-button state updates to the web view activity: idle finishes it, loading and done
 * are stored as its survey state, and progress updates are ignored.
 */
package orchestrator

import app.state.BackButtonState
import app.state.DoneState
import app.state.IdleState
import app.state.LoadingState
import app.state.ProgressState
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal class WebViewStateHandler(
    private val activity: TRWebViewActivity
) : (BackButtonState) -> Unit {
    override fun invoke(webViewState: BackButtonState) {
        when (webViewState) {
            is IdleState -> activity.finish()
            LoadingState.INSTANCE -> activity.surveyState = LoadingState.INSTANCE
            DoneState.INSTANCE -> activity.surveyState = DoneState.INSTANCE
            is ProgressState -> {}
        }
    }
}
