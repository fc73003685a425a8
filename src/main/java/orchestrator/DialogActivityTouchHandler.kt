package orchestrator

import android.view.View
import app.diagnostics.RemoteLog
import com.minolin.tapsdk.internal.webview.TRDialogActivity

/**
 * Reacts to the result of the dialog's touch check.
 *
 * On failure it removes the touch listener, logs a revive attempt, restarts the
 * session and closes the activity.
 */
internal class DialogActivityTouchHandler(
    private val view: View,
    private val activity: TRDialogActivity,
    private val session: SdkOrchestrator
) : (Boolean, String) -> Unit {
    override fun invoke(isTouchSuccess: Boolean, reason: String) {
        if (isTouchSuccess) return

        // The listener is removed first, so later touches cannot rerun this failure path while the
        // session restarts and the activity closes.
        view.setOnTouchListener(null)
        RemoteLog.postEvent(
            "TRDialogActivity.onTouchListener",
            "$reason. closing activity. message: ${activity.pendingMessage}",
            null,
            "orca_revive",
            "revive_attempt",
            null
        )
        session.restart()
        activity.dismissAndFinish()
    }
}
