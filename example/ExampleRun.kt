package example

import android.content.Intent
import host.AppHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the example app under Robolectric, its Android host:
 * mvn -q test -Dtest=ExampleRun -Dtoken=sample-api-token -Duser=user-1
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val app = AppHost.start()
        val intent = Intent(app, ExampleActivity::class.java)
            .putExtra("token", System.getProperty("token", "sample-api-token"))
            .putExtra("user", System.getProperty("user", "user-1"))
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        AppHost.runUntil(30_000) { activity.isFinishing }
    }
}
