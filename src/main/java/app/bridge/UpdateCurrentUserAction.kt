/*
 * Passes the user id as a quoted JS string to updateCurrentUser; skipped without an SDK instance.
 */
package app.bridge

import org.json.JSONObject

internal class UpdateCurrentUserAction(
    private val userId: String
) : () -> Unit {

    override fun invoke() {
        MinoLinSdk.sdkInstance?.evaluateOnMain("updateCurrentUser(${JSONObject.quote(userId)})")
    }
}
