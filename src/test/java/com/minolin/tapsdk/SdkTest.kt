/*
 * Gives every SDK test a new host app, callback recorders and helpers for initializing, for
 * sending orca messages, for rotating an activity and for clicking links in a WebView. The helpers
 * wait on AppHost.runUntil or idle the main looper, so the SDK's posted work has run before a test
 * asserts.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.webkit.WebView
import app.diagnostics.ActivityUtils
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import com.minolin.tapsdk.models.TRError
import host.AppHost
import orca.Orca
import orca.OrcaWebViewShadow
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow

/** Starts the host app for each test, and quits the SDK after it. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    /**
     * Receives every TRError from the error callbacks the tests pass.
     */
    val errors = mutableListOf<TRError>()
    /**
     * Counts calls to the ready callback passed by initialize.
     */
    var readyCount = 0
    lateinit var app: Application
    val shown = mutableListOf<String>()
    val dismissed = mutableListOf<String>()
    val contentCallback = object : TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) { shown.add(placementTag) }
        override fun onMinoLinContentDismissed(placementTag: String) { dismissed.add(placementTag) }
    }

    @Before
    fun startApp() {
        // Robolectric gives each test a new application, but the SDK's singletons carry over from
        // the test before: no survey wall is taken as open, no lifecycle callbacks as registered
        // with the new application; then the host app starts and orca's log is cleared.
        TRWebViewActivity.isDestroyed = true
        ActivityUtils.registered.set(false)
        app = AppHost.start()
        Orca.calls.clear()
    }

    @After
    fun quit() = MinoLin.quitAndCleanup()

    /** Initializes the SDK and runs until it is ready or reports an error. */
    fun initialize(token: String = "sample-api-token", options: TapInitOptions? = null, rewardCallback: TRRewardCallback? = null): Boolean {
        MinoLin.initialize(token, "user-1", app, rewardCallback, errorCallback = { errors.add(it) }, sdkReadyCallback = { readyCount++ }, initOptions = options)
        // Returns false if runUntil times out before readiness or an error, which the tests assert
        // against.
        return AppHost.runUntil { readyCount > 0 || errors.isNotEmpty() }
    }

    /** Orca calls the page's Android interface, and the SDK handles it. */
    fun orcaSends(method: String, vararg json: String) {
        Orca.send(Orca.page!!, method, *json)
        // Idling the main looper runs the SDK's handler before this returns, so a test can assert
        // right after.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun calledInOrca(name: String) = Orca.calls.filter { it.name == name }

    /** The device turns to landscape: the activity handles it itself and stays the same, open. */
    fun rotate(controller: ActivityController<Activity>) {
        val activity = controller.get()
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // Being the same instance and not finishing shows the activity handled the configuration
        // change itself rather than being recreated.
        assertTrue(controller.get() === activity && !activity.isFinishing)
    }

    /** The user follows a link in a content page. */
    fun click(webView: WebView, url: String) {
        // The shadow installed on the WebView carries out the click on the URL.
        Shadow.extract<OrcaWebViewShadow>(webView).click(url)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
