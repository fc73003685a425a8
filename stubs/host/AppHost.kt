/*
 * Stand-in, not the SDK's code: the part of Android that starts the SDK's host app, played under
 * Robolectric. It creates the manifest's SdkProvider as a process start does, initializes
 * WorkManager as the app's start-up does (with work-testing's synchronous executor), gives the
 * device its storage and Android ID, puts it online or offline, launches the activities the app starts, and runs
 * the main looper until a condition holds.
 */
package host

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.minolin.tapsdk.internal.SdkProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The app's process starts: its content providers are created, then WorkManager. */
    fun start(): Application {
        setOnline(true)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_048_576, 524_288, 524_288)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        Robolectric.setupContentProvider(SdkProvider::class.java, "com.minolin.tapresearchkotlinsdk.sdkprovider")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        return app
    }

    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Android launches the activity the app started, if any, and brings it to the front; a screen
     * of the system's own, such as the permission request, is not one of the app's.
     */
    fun launchStartedActivity(): ActivityController<Activity>? {
        runUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity ?: return null
        val component = intent.component ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs the main looper, and lets background work reach it, until [done] or [timeoutMillis]. */
    fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }
}
