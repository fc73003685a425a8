package example

import android.content.Intent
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
            if (shadowOf(app).peekNextStartedActivity() != null) {
                screen = AppHost.launchStartedActivity()!!.get().javaClass.simpleName
                println("screen: $screen")
            }
            if (screen == null && ShadowDialog.getLatestDialog()?.isShowing == true) {
                screen = "dialog over ExampleActivity"
                println("screen: $screen")
            }
            activity.isFinishing || (activity.contentShown && screen != null)
        }
    }
}
