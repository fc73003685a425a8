/*
 * Sends a message to the remote log under the NotificationHelper tag, followed by the
 * manufacturer, the model with spaces turned to hyphens, and the API level in brackets.
 */
package app.notification

import android.os.Build
import app.diagnostics.RemoteLog

object NotificationLogger {
  fun logWithDeviceInfo(message: String) {
    val deviceInfo =
        (Build.MANUFACTURER.replace(' ', '-') +
            " " +
            Build.MODEL.replace(' ', '-') +
            " api: " +
            Build.VERSION.SDK_INT)
    val log = "$message [$deviceInfo]"
    RemoteLog.postEvent(
        "NotificationHelper",
        log,
    )
  }

  
}
