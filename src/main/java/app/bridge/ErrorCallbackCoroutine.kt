/*
 * Passes an error to MinoLinSdk.errorCallback; anything it throws is caught and posted to
 * RemoteLog with the error code and SDK state.
 */
package app.bridge

import app.diagnostics.RemoteLog
import com.minolin.tapsdk.models.TRError

suspend fun errorCallbackCoroutine(error: TRError) {
    try {
        MinoLinSdk.errorCallback.onMinoLinDidError(error)
    }
    catch (exception: Throwable) {
        RemoteLog.postEvent("MinoLin.onMinoLinDidError", "userErrorCallback failed. error: ${error.code} internal state: ${MinoLinSdk.stateHolder.state}", exception, null)
    }
}
