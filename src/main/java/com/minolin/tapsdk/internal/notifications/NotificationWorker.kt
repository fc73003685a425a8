/*
 * Posts an offer notification from a WorkManager job whose payload travels in the job's tags.
 * doWork first starts a background parameter request if the SDK is neither initialized nor
 * initializing, then decodes a TRNotificationItem from the job's tags. If NotificationUtils allows
 * the item, doWork builds a notification whose tap opens TRNotificationActivity with the item as
 * JSON under the "notificationItem" extra. It then posts the notification and logs a SEEN event.
 */
package com.minolin.tapsdk.internal.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.bridge.MinoLinSdk
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.models.TRNotificationItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.notification.NotificationEvent
import app.notification.NotificationLogger
import app.notification.NotificationUtils
import app.notification.WorkerTokenRequest
import app.params.ParamsCallbackJob
import app.state.InitState
import kotlin.random.Random

class NotificationWorker(appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams) {

    /**
     * Both returns yield success, so WorkManager does not retry the job even when nothing is
     * posted.
     */
    override fun doWork(): Result {
        val lock = Any()

        // SDK not initialized yet: request its parameters in the background
        if (MinoLinSdk.stateHolder.state != InitState.initialized && MinoLinSdk.stateHolder.state != InitState.initializing) {
            // The launched job is not awaited: doWork goes on while the parameter request runs on
            // the IO dispatcher with this worker and lock.
            CoroutineScope(Dispatchers.IO).launch {
                ParamsCallbackJob(
                    applicationContext,
                    WorkerTokenRequest(this@NotificationWorker, lock)
                ).run()
            }
        }

        // The worker's tags include the fixed marker tag and WorkManager's worker class tag; the
        // first other tag is taken as the JSON-encoded item. With no such tag, nothing is posted.
        val notificationItem = tags.firstOrNull { it != "com.minolin.tapsdk.TR_Notification" && it != javaClass.name }?.let { tag ->
            NotificationUtils.json.decodeFromString(TRNotificationItem.serializer(), tag)
        }
        notificationItem?.let { item ->
            val imageUrl = item.imageUrl
            // Loaded synchronously on the worker thread; a null result only leaves out the large
            // icon below.
            val extImageBmp = NotificationUtils.loadBitmap(applicationContext, imageUrl)
            val context = applicationContext
            val TAG = "com.minolin.tapsdk.TR_offers_tag_"
            try {
                val canShowNotification = NotificationUtils.canShowNotification(context, item)
                // A rejected item ends the job with nothing posted or logged.
                if (!canShowNotification) return Result.success()

                // Done before notify, since on Android 8 and later a notification posted to a
                // channel that does not exist is not shown.
                NotificationUtils.createNotificationChannel(context)
                val intent = Intent(context, TRNotificationActivity::class.java)
                // Re-encoded with the same serializer and key that TRNotificationActivity decodes
                // in onCreate.
                val bundle = Bundle().apply {
                    putString(
                        "notificationItem",
                        NotificationUtils.json.encodeToString(TRNotificationItem.serializer(), item)
                    )
                }
                intent.putExtras(bundle)
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                // Android ignores extras when matching PendingIntents, so a request code hashed
                // from the current time keeps each tap intent from reusing an older one with stale
                // extras.
                val pIntent = PendingIntent.getActivity(
                    context,
                    System.currentTimeMillis().toString().hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )

                val builder = NotificationCompat.Builder(
                    context,
                    "com.minolin.tapsdk.offers_notification_channel_id"
                )
                    .setSmallIcon(R.drawable.ic_stat_local_offer)
                if (extImageBmp != null)
                    builder.setLargeIcon(extImageBmp)
                builder.setContentTitle(item.title)
                    .setContentText(item.body)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    // Set the intent that will fire when the user taps the notification
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)

                val notificationManager = NotificationManagerCompat.from(context)
                // The id falls in 1..999998 and is paired with the tag prefix, e.g. 4217 gives tag
                // com.minolin.tapsdk.TR_offers_tag_4217 and id 4217; a repeated pair replaces the
                // earlier notification.
                val uniqueNotificationId = Random.nextInt(1, 999999)
                notificationManager.notify(
                    TAG + uniqueNotificationId,
                    uniqueNotificationId,
                    builder.build()
                )
                NotificationUtils.logEvent(item, NotificationEvent.SEEN)

            } catch (e: Throwable) {
                // Any Throwable from building or posting is logged and swallowed, so the job still
                // succeeds.
                NotificationLogger.logWithDeviceInfo("postOfferNotification $e")
            }
        }
        return Result.success()
    }

}
