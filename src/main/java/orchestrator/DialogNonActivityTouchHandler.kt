/*
 * Is the (Boolean, String) callback through which a DialogNonActivity's view reports a touch check
 * and its reason. It ties together the view, the dialog and the SdkOrchestrator session, so that a
 * failed check tears the dialog down and revives the session, as DialogTest's touch on an unloaded
 * orca shows.
 */
package orchestrator

import android.view.View
import app.diagnostics.RemoteLog

internal class DialogNonActivityTouchHandler(
    private val view: View,
    private val host: DialogNonActivity,
    private val session: SdkOrchestrator
) : (Boolean, String) -> Unit {
    override fun invoke(isTouchSuccess: Boolean, reason: String) {
        // Only a failed check acts: the listener is dropped, lastState logged, the session
        // restarted and the dialog hidden.
        if (isTouchSuccess) return

        // Removing the listener first keeps further touches from repeating the recovery.
        view.setOnTouchListener(null)
        RemoteLog.postEvent(
            "TRDialogNonActivity.onTouchListener",
            "$reason. closing dialog. message: ${host.lastState}",
            null,
            "orca_revive",
            "revive_attempt",
            null
        )
        session.restart()
        host.cancelAndHide()
    }
}
