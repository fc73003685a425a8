/*
 * Reports error 6000, "Not initialized", to the callback passed in rather than a stored one; a
 * throw from it is caught and logged to RemoteLog.
 */
package app.bridge

import app.diagnostics.RemoteLog
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError

suspend fun notInitializedErrorCoroutine(errorCallback: TRErrorCallback) {
    try {
        errorCallback.onMinoLinDidError(TRError(6000, "Not initialized"))
    }
    catch (exception: Throwable) {
        RemoteLog.postEvent("MinoLin.sendUserAttributes", "exception occurred. internal state: ${MinoLinSdk.stateHolder.state}", exception, null)
    }

}
