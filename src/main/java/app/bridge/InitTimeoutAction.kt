/*
 * Runs as a no-argument action: when initialization has not started, it sends an error carrying
 * the current state to the default error callback and posts a remote diagnostic event.
 */
package app.bridge

import app.diagnostics.RemoteLog
import app.error.ErrorMessages
import com.minolin.tapsdk.models.TRError

internal object InitTimeoutAction : () -> Unit {

    override fun invoke() {
        if (!MinoLinSdk.initStarted) {
            MinoLinSdk.defaultErrorCallback.onMinoLinDidError(
                TRError(
                    6011,
                    "${ErrorMessages.getErrorMessage(22)} -> [${MinoLinSdk.stateHolder.status}]"
                )
            )
            RemoteLog.postEvent(
                "MinoLin.startTimerTask",
                "initialization timed out. internal state: ${MinoLinSdk.stateHolder.status}"
            )
        }
    }
}
