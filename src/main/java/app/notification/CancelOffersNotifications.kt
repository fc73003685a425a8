/*
 * Cancels pending notification work carrying the shared tag, then dismisses every shown
 * notification whose tag contains the offers marker. Both steps share one try block, so a failure
 * in the first skips the second, and any error is only logged.
 */
package app.notification

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager

class CancelOffersNotifications(private val context: Context) {

    fun execute() {
        try {
            // 1) Try to cancel any scheduled work
            WorkManager.getInstance(context).cancelAllWorkByTag("com.minolin.tapsdk.TR_Notification")

            // 2) Cancel currently displayed notifications on the same manager instance
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val active = notificationManager.activeNotifications
            for (notification in active) {
                val tag = notification.tag
                // Matching is by substring, so any tag containing the marker is cancelled; null
                // and empty tags are skipped.
                if (!tag.isNullOrEmpty() &&
                    tag.contains("com.minolin.tapsdk.TR_offers_tag")) {
                    notificationManager.cancel(notification.tag, notification.id)
                }
            }
        } catch (e: Throwable) {
            NotificationLogger.logWithDeviceInfo("cancelAllOffersNotifications failed: ${e.message}")
        }
    }
}
