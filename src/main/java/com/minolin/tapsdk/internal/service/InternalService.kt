/*
 * Runs debug commands named by the Intent's "command" string extra against the shared SDK state. A
 * test-notification command builds a single notification item that is due a number of seconds from
 * now, wraps it in a TRNotification, JSON-encodes it and passes it to the SDK's JS interface to be
 * scheduled. A second command sets a process-wide image flag, and a third posts a delayed
 * main-thread task that can crash or drop orca's WebView. Null intents, missing commands and
 * unknown commands do nothing.
 */
package com.minolin.tapsdk.internal.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.bridge.MinoLinSdk
import app.notification.NotificationImageLoader
import app.notification.NotificationUtils
import com.minolin.tapsdk.internal.models.TRNotification
import com.minolin.tapsdk.internal.models.TRNotificationItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class InternalService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        // Return null as this is a started service, not bound service
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val command = intent?.getStringExtra("command")

        if (intent != null && command != null) {
            when (command) {
                "send_test_notification" -> {
                    val placement =
                        intent?.getStringExtra("placement") ?: ""
                    // The Int seconds is multiplied by 1000L, so the result is a Long and cannot
                    // overflow Int; seconds 5 gives a due time 5000 ms from now.
                    val seconds = intent?.getIntExtra("seconds", 5) ?: 5
                    val notificationCommand = intent?.getStringExtra("notification_command")
                    val surveyId = intent?.getStringExtra("survey_id")
                    // Scheduled through the same path as orca's onScheduleNotifications.
                    val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    // The pattern writes a literal 'Z', so the formatter must actually use UTC or
                    // the string would mislabel local time.
                    utcFormat.timeZone = TimeZone.getTimeZone("UTC")
                    // The current millis make each test id distinct, placement fills two argument
                    // positions, and a missing notification_command becomes "show_content".
                    val item = TRNotificationItem(
                        "test-${System.currentTimeMillis()}", "Test notification", placement, notificationCommand ?: "show_content",
                        utcFormat.format(Date(System.currentTimeMillis() + seconds * 1000L)), placement, null, surveyId, true
                    )
                    // If there is no SDK instance or JS interface, the item is silently dropped.
                    MinoLinSdk.sdkInstance?.jsInterface?.onScheduleNotifications(
                        NotificationUtils.json.encodeToString(TRNotification.serializer(), TRNotification(notificationItems = listOf(item)))
                    )
                }
                "force_notification_image" -> {
                    val doForce =
                        intent?.getBooleanExtra("doForce", false) ?: false
                    // The flag stays set for the process until another command changes it.
                    NotificationImageLoader.forceImage = doForce
                }
                "kill_orca" -> {
                    val seconds = intent?.getIntExtra("seconds", 5) ?: 5
                    val doSetWebViewToNull =
                        intent?.getBooleanExtra("doSetWebViewToNull", false) ?: false
                    val doCrashWebView =
                        intent?.getBooleanExtra("doCrashWebView", false) ?: false
                    // The SDK revives orca on its next call to it.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The instance is read when the task runs, not when the command arrives,
                        // so it targets whatever orchestrator exists after the delay.
                        val orchestrator = MinoLinSdk.sdkInstance
                        // Crashes orca's renderer, which the system then reports to its WebViewClient.
                        if (doCrashWebView) orchestrator?.orcaWebView?.loadUrl("chrome://crash")
                        // When both flags are set, the crash URL is loaded before the reference is
                        // dropped.
                        if (doSetWebViewToNull) orchestrator?.orcaWebView = null
                    }, seconds * 1000L)
                }
            }
        }
        // This returns Service's default start mode, and nothing here stops the service.
        return super.onStartCommand(intent, flags, startId)
    }
}
