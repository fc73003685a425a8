/*
 * Runs ExampleActivity under Robolectric with the token, user and placement taken from system
 * properties, falling back to sample values for the first two. It then repeats a check until the
 * example is finishing, or its content was shown and some screen was recorded. A screen is either
 * an activity the app started, launched through AppHost, or a dialog over the example. With the
 * notification property set, it then makes the earliest notification work run, prints the posted
 * notification and opens its content intent.
 */
package example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.minolin.tapsdk.internal.notifications.TRNotificationActivity
import host.AppHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the example app under Robolectric, its Android host, and prints what the screen shows:
 * mvn -q test -Dtest=ExampleRun -Dtoken=sample-api-token -Duser=user-1 [-Dplacement=survey-wall]
 * With -Dnotification, WorkManager then runs orca's first notification and the user taps it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val app = AppHost.start()
        val intent = Intent(app, ExampleActivity::class.java)
            .putExtra("token", System.getProperty("token", "sample-api-token"))
            .putExtra("user", System.getProperty("user", "user-1"))
            .putExtra("placement", System.getProperty("placement"))
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        var screen: String? = null
        AppHost.runUntil(30_000) {
            // Only activities the app actually started are launched, and the latest one's class
            // name becomes the screen.
            if (shadowOf(app).peekNextStartedActivity() != null) {
                AppHost.launchStartedActivity()?.let {
                    screen = it.get().javaClass.simpleName
                    println("screen: $screen")
                }
            }
            // A showing dialog counts as the screen only if no activity was recorded first.
            if (screen == null && ShadowDialog.getLatestDialog()?.isShowing == true) {
                screen = "dialog over ExampleActivity"
                println("screen: $screen")
            }
            // A finishing example, from an error, a missing placement or a dismissal, stops the
            // wait as well.
            activity.isFinishing || (activity.contentShown && screen != null)
        }
        if (System.getProperty("notification") != null) tapFirstNotification(app)
    }

    private fun tapFirstNotification(app: Application) {
        // POST_NOTIFICATIONS is a runtime permission on recent Android, so it is granted before
        // the worker runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // minBy picks the work with the smallest initial delay, the one due first; it throws if
        // none is scheduled.
        val work = WorkManager.getInstance(app).getWorkInfosByTag("com.minolin.tapsdk.TR_Notification").get().minBy { it.initialDelayMillis }
        // The test driver marks the constraints and delay as met, so the worker runs without
        // waiting.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(work.id)
            setInitialDelayMet(work.id)
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        AppHost.runUntil { notifications.allNotifications.isNotEmpty() }
        // single() fails if more than one notification was posted.
        val posted = notifications.allNotifications.single()
        println("notification: ${shadowOf(posted).contentTitle} / ${shadowOf(posted).contentText} / image: ${posted.getLargeIcon() != null}")
        // The activity is built from the intent saved in the notification's content intent,
        // standing in for the tap.
        val screen = Robolectric.buildActivity(TRNotificationActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        // The image line is printed only if the image view gets a drawable before runUntil gives
        // up.
        if (AppHost.runUntil { screen.imageView?.drawable != null }) println("screen: TRNotificationActivity with the image")
        println("screen: " + AppHost.launchStartedActivity()?.get()?.javaClass?.simpleName)
    }
}
