package app.notification

import com.minolin.tapsdk.internal.notifications.NotificationWorker
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.callback.TRErrorCallback
import app.bridge.MinoLinSdk

class WorkerTokenRequest(
  private val worker: NotificationWorker,
  private val lock: Any
) : (String, String) -> Unit {

  /**
   * The error is not inspected. Failure and success both just wake the waiting thread.
   */
  private fun notifyLock(error: TRError) {
    synchronized(lock) {
      (lock as Object).notify()
    }
  }

  private fun notifyLock() {
    synchronized(lock) {
      (lock as Object).notify()
    }
  }

  override fun invoke(apiToken: String, userIdentifier: String) {
    val context = worker.applicationContext
    MinoLinSdk.initializeSdk(
      apiToken,
      userIdentifier,
      context,
      null,
      TRErrorCallback {
        notifyLock(it)
      },
      {
        notifyLock()
      },
      null,
      null
    )
    // Blocks the calling thread for up to 20000 ms. Either callback wakes it early; otherwise it
    // returns on timeout with no result.
    synchronized(lock) {

      // we wait for 20 s or until notified by one of the callbacks
      (lock as Object).wait(20000)
    }
  }
}
