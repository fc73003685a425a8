/*
 * Collects notification jobs scheduled under the shared tag, decodes each still-enqueued job's
 * other tag as a JSON item, and passes the list to the SDK bridge. The WorkManager query is
 * awaited synchronously, so the calling thread blocks until it finishes. Any failure, including
 * one undecodable tag, is caught and logged, and nothing is reported.
 */
package app.notification

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.bridge.MinoLinSdk
import com.google.common.util.concurrent.ListenableFuture
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.notifications.NotificationWorker

class ReportScheduledNotifications(private val context: Context) {
    fun execute() {
        try {
            val workManager = WorkManager.getInstance(context)
            val workInfosListenableFuture: ListenableFuture<List<WorkInfo>> =
                workManager.getWorkInfosByTag("com.minolin.tapsdk.TR_Notification")
            // get() waits for the query; an interrupted or failed query throws into the catch
            // below.
            val workInfos: List<WorkInfo> = workInfosListenableFuture.get()

            // With no tagged work the bridge is never called, but if jobs exist and none are
            // enqueued an empty list is still reported.
            if (workInfos.isNotEmpty()) {
                val notificationItems = mutableListOf<TRNotificationItem>()
                for (workInfo in workInfos) {
                    if (workInfo.state == WorkInfo.State.ENQUEUED) {
                        val tags = workInfo.tags
                        for (tag in tags) {
                            // Only the first tag other than the shared one and WorkManager's worker
                            // class tag is decoded as the item, and the rest are ignored.
                            if (tag != "com.minolin.tapsdk.TR_Notification" && tag != NotificationWorker::class.java.name) {
                                val trNotificationItem =
                                    NotificationUtils.json.decodeFromString(
                                        TRNotificationItem.serializer(), tag)
                                notificationItems.add(trNotificationItem)
                                break
                            }
                        }
                    }
                }
                MinoLinSdk.reportScheduledNotifications(notificationItems)
            }
        } catch (throwable: Throwable) {
            NotificationLogger.logWithDeviceInfo("reportScheduledNotifications failed: ${throwable.message}")
        }
    }
}
