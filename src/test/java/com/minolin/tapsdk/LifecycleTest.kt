/*
 * Checks that the SDK passes the app's lifecycle to orca as named calls, and that the survey wall
 * sends offer links to an outside viewer and wall messages to orca. It also checks that
 * quitAndCleanup destroys the WebViews and leaves the SDK unusable. Orca.calls records every call
 * orca receives in order, and calledInOrca filters that record by name.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.webkit.WebView
import app.bridge.MinoLinSdk
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import host.AppHost
import orca.Orca
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LifecycleTest : SdkTest() {
    @Test
    fun orcaIsToldOfTheAppsLifecycle() {
        assertTrue(initialize())
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause()
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        // The three events reach orca asynchronously, so the wait is for the last one; the filter
        // then drops unrelated calls so only the app* and memory events are compared, in order.
        assertTrue(AppHost.runUntil { calledInOrca("outOfMemoryWarning").isNotEmpty() })
        assertEquals(listOf("appDidBecomeActive", "appDidEnterBackground", "outOfMemoryWarning"),
            Orca.calls.map { it.name }.filter { it.startsWith("app") || it == "outOfMemoryWarning" })
    }

    @Test
    fun wallOfferLinksOpenOutsideAndWallMessagesReachOrca() {
        assertTrue(initialize())
        MinoLin.showContentForPlacement("survey-wall", contentCallback, null, { errors.add(it) })
        val wall = AppHost.launchStartedActivity()!!.get() as TRWebViewActivity
        // The offer link is sent from the fallback WebView that hosts the wall page; the SDK
        // should answer with an ACTION_VIEW intent for that URL, which opens it outside the SDK.
        Orca.send(MinoLinSdk.sdkInstance!!.fallbackWebView!!, "onHandleOfferNavigation", """{"offerUrl": "https://offers.example/o-1"}""")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://offers.example/o-1", opened.dataString)
        Orca.send(MinoLinSdk.sdkInstance!!.fallbackWebView!!, "onSurveyWallMessage", """{"event": "page_viewed"}""")
        assertTrue(AppHost.runUntil { calledInOrca("sdkMessageReceived").isNotEmpty() })
        assertEquals(listOf("""{"event": "page_viewed"}"""), calledInOrca("sdkMessageReceived").single().args)
        // Handing the offer off and forwarding the message leave the wall open.
        assertFalse(wall.isFinishing)
    }

    @Test
    fun quitAndCleanupDestroysTheWebViewsAndStopsTheSdk() {
        assertTrue(initialize())
        val orcaView: WebView = MinoLinSdk.sdkInstance!!.orcaWebView!!
        MinoLin.quitAndCleanup()
        assertTrue(shadowOf(orcaView).wasDestroyCalled())
        assertFalse(MinoLin.isReady())
        assertNull(MinoLinSdk.sdkInstance)
        // Starting a new activity after quitting must not bring the SDK's dialog back, and with
        // sdkInstance null no placement can be shown.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertFalse(MinoLinSdk.dialogVisible)
        assertFalse(MinoLin.canShowContentForPlacement("survey-wall") { errors.add(it) })
    }
}
