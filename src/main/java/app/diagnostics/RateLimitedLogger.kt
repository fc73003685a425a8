/*
 * Sends each tagged message either as an SDK event or through RemoteLog, and counts every message
 * it sends against a shared 60-second window. The SDK route is used only when the tag is reported,
 * an SDK instance exists and the health check answers true. Otherwise the message goes to
 * RemoteLog. lastWindowStart and messageCount persist across calls and are updated after each
 * send, inside the callback on the SDK route.
 */
package app.diagnostics

import app.bridge.MinoLinSdk
import app.state.LogMode
import com.minolin.tapsdk.SdkEventDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RateLimitedLogger {
  private var lastWindowStart = 0L
  private var messageCount = 0

  // Drops messages once 20 have been sent within a 60-second window.
  fun log(tag: String, message: String) {
    val now = System.currentTimeMillis()
    // A lastWindowStart of 0 means no window is open, so nothing is dropped. With 20 messages
    // counted, a call 30 s into the window returns here. A call at 61 s passes, and the counter is
    // reset only after that message is sent.
    if (now - lastWindowStart < 60000 && messageCount >= 20) return
    MinoLinSdk.sdkInstance.let { sdk ->
      if (MinoLinSdk.tagReported && sdk != null) {
        CoroutineScope(Dispatchers.Main).launch {
          sdk.checkOrcaHealth { response, _ ->
            if (response) {
              sdk.captureSdkEvent(SdkEventDetail(
                "$tag $message",
                "ShowContentLogger"
              ), LogMode.LOG, false)
              // A reset leaves messageCount at 1 and lastWindowStart at 0, so the next send opens
              // the new window.
              if (lastWindowStart == 0L) lastWindowStart = System.currentTimeMillis()
              else
                if (System.currentTimeMillis() - lastWindowStart > 60000) {
                  lastWindowStart = 0L
                  messageCount = 0
                }
              messageCount++
            }
            else {
              // A failed health check falls back to RemoteLog and is counted the same way.
              RemoteLog.postEvent(tag, message)

              if (lastWindowStart == 0L) lastWindowStart = System.currentTimeMillis()
              else
                if (System.currentTimeMillis() - lastWindowStart > 60000) {
                  lastWindowStart = 0L
                  messageCount = 0
                }
              messageCount++
            }
          }
        }
      }
      else {
        RemoteLog.postEvent(tag, message)

        if (lastWindowStart == 0L) lastWindowStart = System.currentTimeMillis()
        else
          if (System.currentTimeMillis() - lastWindowStart > 60000) {
            lastWindowStart = 0L
            messageCount = 0
          }
        messageCount++
      }
    }

  }
}
