/*
 * Checks what the SDK does at app start, before any initialize call: parameters are collected, the
 * context is stored for the overload without one, and lifecycle callbacks are registered.
 */
package com.minolin.tapsdk

import android.app.Activity
import app.params.ParameterStorage
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartupTest : SdkTest() {
    @Test
    fun providerStoresContextCollectsParametersAndRegistersLifecycleCallbacks() {
        // Set at app start, with no initialize call made yet.
        assertEquals(app.packageName, ParameterStorage.params["pkg_name"])
        assertEquals("OTc3NGQ1NmQ2ODJlNTQ5Yw==", ParameterStorage.params["aid"])
        // The overload without a context works only with the context the provider stored.
        MinoLin.initialize("sample-api-token", "user-1", errorCallback = { errors.add(it) }, sdkReadyCallback = { readyCount++ })
        assertTrue(AppHost.runUntil { readyCount == 1 })
        Robolectric.buildActivity(Activity::class.java).setup()
        // An activity starting after initialize reaches orca, which shows the lifecycle callbacks
        // are registered.
        assertTrue(AppHost.runUntil { calledInOrca("appDidBecomeActive").isNotEmpty() })
    }
}
