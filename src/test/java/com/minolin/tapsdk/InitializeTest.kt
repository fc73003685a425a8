/*
 * Drives MinoLin.initialize through SdkTest's initialize helper and checks what follows from it:
 * how many times the ready callback fires, the readiness flag, the URL loaded into orca's WebView,
 * the error codes for a bad token or a missing network, and which callbacks a repeated call
 * reaches. Every check waits on AppHost.runUntil, because the SDK answers asynchronously through
 * callbacks posted to the looper.
 */
package com.minolin.tapsdk

import app.bridge.MinoLinSdk
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InitializeTest : SdkTest() {
    @Test
    fun knownTokenLoadsOrcaAndBecomesReady() {
        assertTrue(initialize())
        assertEquals(1, readyCount)
        assertTrue(MinoLin.isReady())
        val url = shadowOf(MinoLinSdk.sdkInstance!!.orcaWebView).lastLoadedUrl
        // The token and user identifier travel in the URL fragment after "#?", so the check
        // includes that prefix and the "&" delimiter around the pair.
        assertTrue(url, url.contains("#?api_token=sample-api-token&user_identifier=user-1&"))
        assertTrue(url, url.contains("&pkg_name=${app.packageName}"))
    }

    @Test
    fun unknownTokenReportsOrcasError() {
        assertTrue(initialize("wrong-token"))
        assertEquals(listOf(1000), errors.map { it.code })
        assertFalse(MinoLin.isReady())
    }

    @Test
    fun offlineGivesError1005AndALaterCallRetries() {
        AppHost.setOnline(false)
        assertTrue(initialize())
        assertEquals(listOf(1005), errors.map { it.code })
        AppHost.setOnline(true)
        // The helper returns as soon as errors is non-empty, so the stale 1005 entry is cleared;
        // otherwise the retry would return at once without waiting for readiness.
        errors.clear()
        assertTrue(initialize())
        assertTrue(MinoLin.isReady())
    }

    @Test
    fun secondInitializeRebindsItsCallbacks() {
        assertTrue(initialize())
        var secondReady = 0
        MinoLin.initialize("sample-api-token", "user-1", app, errorCallback = { errors.add(it) }, sdkReadyCallback = { secondReady++ })
        assertTrue(AppHost.runUntil { secondReady == 1 })
        // readyCount still at 1 shows that the second call replaced the first call's ready
        // callback rather than adding a second one.
        assertEquals(1, readyCount)
    }
}
