/*
 * Exercises scheduled notifications. On initialization orca sends items; the SDK enqueues each one
 * as tagged WorkManager work, saves the prompt options in shared preferences and asks for
 * POST_NOTIFICATIONS. runFirstItem uses WorkManager's test driver to meet the earliest item's
 * delay and constraints so its worker runs. The worker posts only when the permission is granted
 * and the enabled preference is not false, and it initializes the SDK from stored credentials when
 * it finds the SDK not initialized. A tap opens TRNotificationActivity, which shows the image,
 * starts the host's launcher activity and then the placement.
 */
package com.minolin.tapsdk

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.minolin.tapsdk.internal.notifications.TRNotificationActivity
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import host.AppHost
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : SdkTest() {
    /**
     * Every scheduled item's work carries this tag, and scheduled() queries by it.
     */
    private val tag = "com.minolin.tapsdk.TR_Notification"
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Only ENQUEUED work counts, so items that have run or been cancelled drop out of the result.
     */
    private fun scheduled() = WorkManager.getInstance(app).getWorkInfosByTag(tag).get().filter { it.state == WorkInfo.State.ENQUEUED }
    private fun prefs() = app.getSharedPreferences("com.minolin.tapsdk.internal.tap_research_preferences", 0)

    /** Initializes the SDK, which gets orca's notifications, and runs until they are scheduled. */
    private fun initializeAndSchedule() {
        assertTrue(initialize())
        assertTrue(AppHost.runUntil { scheduled().size == 2 })
    }

    /** WorkManager finds the first item's delay and constraints met and runs its worker. */
    private fun runFirstItem() {
        // The item with the shortest delay; with delays of 60 and 120 minutes this is the
        // 60-minute item.
        val work = scheduled().minBy { it.initialDelayMillis }
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setAllConstraintsMet(work.id)
            setInitialDelayMet(work.id)
        }
        // Waits up to 2,000 ms for the work to reach a finished state; the result is not asserted,
        // so each caller checks the outcome itself.
        AppHost.runUntil(2_000) { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state.isFinished }
    }

    @Test
    fun orcasItemsAreScheduledTheOptionsSavedAndThePermissionAsked() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initializeAndSchedule()
        // Adding 30,000 before dividing by 60,000 rounds to the nearest minute, which absorbs the
        // time spent between scheduling and querying: a remaining delay of 3,599,000 ms gives
        // (3,599,000 + 30,000) / 60,000 = 60.
        val delays = scheduled().map { (it.initialDelayMillis + 30_000) / 60_000 }.sorted()
        assertEquals(listOf(60L, 120L), delays)
        assertTrue(AppHost.runUntil { prefs().getBoolean("notification_can_prompt", false) })
        // 86,400,000 ms is 24 hours.
        assertEquals(86_400_000L, prefs().getLong("notification_reprompt_interval_millis", 0))
        assertTrue(AppHost.runUntil { shadowOf(activity).lastRequestedPermission != null })
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // "tomorrow" is not a timestamp, so this item is not enqueued and the count stays at 2.
        orcaSends("onScheduleNotifications", """{"notification_items": [{"identifier": "n-3", "title": "t", "body": "b",
            "command": "show_image", "scheduled_date": "tomorrow", "allow_in_app": true}]}""")
        assertEquals(2, scheduled().size)
    }

    @Test
    fun theWorkerPostsTheNotificationWithItsImageAndInitializesTheSdk() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        initializeAndSchedule()
        // The SDK is quit before the worker runs, so the worker finds it uninitialized.
        MinoLin.quitAndCleanup()
        runFirstItem()
        // The SDK was not initialized: the worker initializes it from the stored credentials.
        assertTrue(AppHost.runUntil { MinoLin.isReady() })
        val posted = shadowOf(notificationManager).allNotifications.single()
        assertEquals("New surveys", shadowOf(posted).contentTitle)
        assertEquals("Earn up to 120 coins", shadowOf(posted).contentText)
        assertNotNull(posted.getLargeIcon())
        // The notification's image was cached in a file whose name starts with "tr-".
        assertTrue(app.cacheDir.listFiles()!!.any { it.name.startsWith("tr-") })
    }

    @Test
    fun nothingIsPostedWhenTheAppOrTheSystemSaysNo() {
        initializeAndSchedule()
        // The permission is not granted yet, so the first item's worker posts nothing.
        runFirstItem()
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // commit writes synchronously, so the next worker reads false.
        prefs().edit().putBoolean("tap-notifications-enabled", false).commit()
        runFirstItem()
        // Both items have now run, so none is left enqueued, and neither run posted anything.
        assertTrue(scheduled().isEmpty())
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)
    }

    @Test
    fun tappingTheNotificationShowsItsImageInitializesTheSdkAndShowsThePlacement() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val launcher = ComponentName(app, Activity::class.java)
        // Robolectric's package manager knows no launcher activity by default; this one is
        // registered so the notification screen has an activity to start.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        initializeAndSchedule()
        runFirstItem()
        // savedIntent is the intent the notification's PendingIntent would start when tapped.
        val tap = shadowOf(shadowOf(notificationManager).allNotifications.single().contentIntent).savedIntent
        MinoLin.quitAndCleanup()
        val screen = Robolectric.buildActivity(TRNotificationActivity::class.java, tap).setup().get()
        assertTrue(AppHost.runUntil { screen.imageView?.drawable != null })
        // Waits up to 10,000 ms for the launcher activity; it is consumed next so that the
        // following started activity is the wall.
        assertTrue(AppHost.runUntil(10_000) { shadowOf(app).peekNextStartedActivity()?.component == launcher })
        shadowOf(app).nextStartedActivity
        val wall = AppHost.launchStartedActivity()!!.get()
        assertTrue(wall is TRWebViewActivity)
        assertTrue(MinoLin.isReady())
        assertTrue(AppHost.runUntil { screen.isFinishing })
    }

    /**
     * A far-future date keeps both items enqueued, and the first title's escaped quotes test that
     * the report keeps them when it is written as JSON.
     */
    private val newItems = """[{"identifier": "n-3", "title": "Don't \"wait\"", "body": "b", "command": "show_content", "scheduled_date": "2099-01-01T00:00:00.000Z", "allow_in_app": true},
        {"identifier": "n-4", "title": "t", "body": "b", "command": "show_content", "scheduled_date": "2099-01-01T00:00:00.000Z", "allow_in_app": true}]"""

    @Test
    fun theReportOfScheduledItemsReachesOrcaWhole() {
        initializeAndSchedule()
        runFirstItem()
        orcaSends("onScheduleNotifications", """{"notification_items": $newItems}""")
        orcaSends("onReportScheduledNotifications")
        assertTrue(AppHost.runUntil { calledInOrca("reportScheduledNotifications").isNotEmpty() })
        val report = Json.parseToJsonElement(calledInOrca("reportScheduledNotifications").single().string(0)!!)
        // The report holds the item that has not run yet and the two new ones, with titles intact,
        // quotes included, after parsing.
        assertEquals(listOf("A survey for you", "Don't \"wait\"", "t"),
            report.jsonObject.getValue("notifications").jsonArray.map { it.jsonObject.getValue("title").jsonPrimitive.content }.sorted())
    }

    @Test
    fun cancelAllCancelsTheShownAndScheduledItemsBeforeTheNewOnesAreEnqueued() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        initializeAndSchedule()
        runFirstItem()
        orcaSends("onScheduleNotifications", """{"cancel_all": true, "notification_items": $newItems}""")
        assertTrue(AppHost.runUntil { shadowOf(notificationManager).allNotifications.isEmpty() })
        // One work tag holds the item's JSON; the regex pulls out its identifier, so only n-3 and
        // n-4 remain, which shows cancel_all removed the earlier item before the new ones were
        // enqueued.
        assertEquals(listOf("n-3", "n-4"), scheduled().flatMap { it.tags }
            .mapNotNull { Regex("\"identifier\": *\"([^\"]+)\"").find(it)?.groupValues?.get(1) }.sorted())
    }
}
