/*
 * Calls the app's SDK-ready callback, catching any throwable and logging it to RemoteLog with the
 * current SDK state.
 */
package app.bridge

import app.diagnostics.RemoteLog

suspend fun sdkReadyCoroutine() {
    try {
        MinoLinSdk.sdkReadyCallback.onMinoLinSdkReady()
    }
    catch (exception: Throwable) {
        RemoteLog.postEvent("MinoLin.onMinoLinSdkReady", "userSdkReadyCallback failed. internal state: ${MinoLinSdk.stateHolder.state}", exception, null)
    }

}
