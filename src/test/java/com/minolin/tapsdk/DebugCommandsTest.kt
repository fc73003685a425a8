/*
 * Sends debug commands to InternalService the way an intent would, then checks their effects.
 * These are the scheduled notification work in WorkManager, the orca web view being crashed and
 * revived by the next SDK call, and a forced notification image shown on a landscape
 * TRNotificationActivity. Every test first initializes the SDK through SdkTest.
 */
package com.minolin.tapsdk

import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import app.bridge.MinoLinSdk
import com.minolin.tapsdk.internal.notifications.TRNotificationActivity
import com.minolin.tapsdk.internal.service.InternalService
import host.AppHost
import orca.ImageServer
import orca.Orca
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class DebugCommandsTest : SdkTest() {
    /**
     * Extras keep Int and Boolean types; any other value is passed as its string.
     */
    private fun command(name: String, vararg extras: Pair<String, Any>) {
        val intent = Intent(app, InternalService::class.java).putExtra("command", name)
        for ((key, value) in extras) when (value) {
            is Int -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
        // The service is created, then onStartCommand gets the intent with flags 0 and start id 1.
        Robolectric.buildService(InternalService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun sendTestNotificationSchedulesAnItem() {
        assertTrue(initialize())
        // Waits until the two notification works scheduled at initialization exist, so the test
        // item added next can be told apart from them.
        assertTrue(AppHost.runUntil { WorkManager.getInstance(app).getWorkInfosByTag("com.minolin.tapsdk.TR_Notification").get().size == 2 })
        command("send_test_notification", "placement" to "survey-wall", "notification_command" to "show_survey", "survey_id" to "s-101", "seconds" to 30)
        val test = WorkManager.getInstance(app).getWorkInfosByTag("com.minolin.tapsdk.TR_Notification").get()
            .single { it.tags.any { tag -> tag.contains("\"s-101\"") } }
        assertTrue(test.tags.any { it.contains("\"show_survey\"") && it.contains("\"survey-wall\"") })
        // Adding 500 before dividing rounds the delay to the nearest second: 29 800 ms gives 30
        // 300 / 1000 = 30.
        assertEquals(30L, (test.initialDelayMillis + 500) / 1000)
    }

    @Test
    fun killOrcaCrashesItsWebViewAndTheNextCallRevivesIt() {
        assertTrue(initialize())
        // The orca web view is captured before the kill, to check afterwards that this instance
        // was destroyed.
        val crashed = MinoLinSdk.sdkInstance!!.orcaWebView!!
        command("kill_orca", "seconds" to 2, "doCrashWebView" to true)
        // Idling the main looper for 2 seconds matches the seconds extra, so the delayed kill has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(MinoLinSdk.sdkInstance!!.orcaWebView)
        assertTrue(shadowOf(crashed).wasDestroyCalled())
        // Any public call after the crash must revive orca; the new user identifier proves the
        // revived orca received it.
        MinoLin.setUserIdentifier("user-4")
        assertTrue(AppHost.runUntil { Orca.user == "user-4" && MinoLin.isReady() })
    }

    @Test
    fun forceNotificationImageShowsTheImageOnALandscapeScreen() {
        assertTrue(initialize())
        command("force_notification_image", "doForce" to true)
        // The landscape qualifier is set after forcing and before the activity is built, so it
        // starts in landscape.
        RuntimeEnvironment.setQualifiers("land")
        // The item's image comes from the local ImageServer, and the JSON is passed as a string
        // extra.
        val item = """{"identifier": "n-9", "title": "t", "body": "b", "command": "show_image",
            "scheduled_date": "2026-01-01T00:00:00.000Z", "image_url": "${ImageServer.url("offer.png")}", "allow_in_app": true}"""
        val intent = Intent(app, TRNotificationActivity::class.java).putExtra("notificationItem", item)
        val screen = Robolectric.buildActivity(TRNotificationActivity::class.java, intent).setup().get()
        assertTrue(AppHost.runUntil { screen.imageView?.drawable != null })
        // The force is turned off again after the check.
        command("force_notification_image", "doForce" to false)
    }
}
