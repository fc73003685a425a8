package app.notification

import com.minolin.tapsdk.internal.notifications.NotificationWorker
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.callback.TRErrorCallback
import app.bridge.MinoLinSdk
import android.os.Looper

class WorkerTokenRequest(
  private val worker: NotificationWorker,
  private val lock: Any
) : (String, String) -> Unit {

  // Set by either callback, so a callback that comes before the wait still ends it.
  private var done = false

  /**
   * The error is not inspected. Failure and success both just wake the waiting thread.
   */
  private fun notifyLock(error: TRError) {
    synchronized(lock) {
      done = true
      (lock as Object).notify()
    }
  }

  private fun notifyLock() {
    synchronized(lock) {
      done = true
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
    // returns on timeout with no result. The callbacks run on the main thread, so the main thread
    // does not wait for them.
    if (Looper.myLooper() == Looper.getMainLooper()) return
    synchronized(lock) {

      // we wait for 20 s or until notified by one of the callbacks
      if (!done) (lock as Object).wait(20000)
    }
  }
}
