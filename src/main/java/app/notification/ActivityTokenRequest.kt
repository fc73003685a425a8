/*
 * Initializes the SDK with the given token and user identifier from the activity's application
 * context. The lambda after the error callback wakes one thread waiting on the activity's lock.
 */
package app.notification

import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.notifications.TRNotificationActivity
import app.bridge.MinoLinSdk

class ActivityTokenRequest(private val activity: TRNotificationActivity) : (String, String) -> Unit {

  override fun invoke(apiToken: String, userIdentifier: String) {
    val context = activity.applicationContext
    MinoLinSdk.initializeSdk(
      apiToken,
      userIdentifier,
      context,
      null,
      TRErrorCallback {

      },
      {
        // notify needs the lock's monitor held; the empty catch also swallows any exception notify
        // throws.
        synchronized(activity.lock) {
          try {
            (activity.lock as Object).notify()
          } catch (t: Throwable) {}
        }
      },
      null,
      null
    )
  }
}
