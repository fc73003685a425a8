/*
 * Sends orca's messages to the page's Android interface and checks how the SDK reacts: an error
 * fails a pending restart, an error after readiness reaches the initialize error callback, a lost
 * orca page is restarted and the pending call is replayed, and feature toggles are updated or the
 * failure is reported back to orca.
 */
package com.minolin.tapsdk

import app.bridge.MinoLinSdk
import app.params.SdkFeatureToggles
import app.state.InitState
import host.AppHost
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import orca.Orca
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OrcaEventsTest : SdkTest() {
    @Test
    fun orcasErrorFailsAPendingRestart() {
        assertTrue(initialize())
        // The flag is set directly so the test can check that orca's error clears it and moves the
        // state to initialization_failed.
        MinoLinSdk.sdkInstance!!.restartPending = true
        orcaSends("onMinoLinDidError", """{"code": 1002, "message": "Service unavailable"}""")
        assertFalse(MinoLinSdk.sdkInstance!!.restartPending)
        assertEquals(InitState.initialization_failed, MinoLinSdk.stateHolder.state)
    }

    @Test
    fun orcasErrorOnceReadyReachesInitializesErrorCallback() {
        assertTrue(initialize())
        // The error for the unknown survey arrives through the error callback given to initialize,
        // which fills errors, and not through this empty lambda.
        MinoLin.showSurveyForPlacement("survey-wall", "no-such-survey") { }
        assertTrue(AppHost.runUntil { errors.isNotEmpty() })
        assertEquals(listOf(6012), errors.map { it.code })
    }

    @Test
    fun aScriptThatFindsOrcaUnhealthyRestartsOrcaAndIsReplayed() {
        assertTrue(initialize())
        // With orca unloaded, the user identifier can only reach orca if the SDK restarts it and
        // replays the call.
        Orca.unload()
        MinoLin.setUserIdentifier("user-3")
        assertTrue(AppHost.runUntil { Orca.user == "user-3" })
        assertTrue(MinoLin.isReady())
    }

    @Test
    fun orcasTogglesAreApplied() {
        assertTrue(initialize())
        assertTrue(SdkFeatureToggles.isToggleEnabled("portrait_lock"))
        // The list is applied as a whole: the existing toggle is turned off and the unknown one is
        // added and enabled.
        orcaSends("onSetSdkToggles", """[{"name": "portrait_lock", "is_enabled": false}, {"name": "new_toggle", "is_enabled": true}]""")
        assertFalse(SdkFeatureToggles.isToggleEnabled("portrait_lock"))
        assertTrue(SdkFeatureToggles.isToggleEnabled("new_toggle"))
        // A single object where a list is expected fails to parse; the failure goes to orca as a
        // captureSdkEvent whose third argument is JSON that includes the raw message.
        orcaSends("onSetSdkToggles", """{"name": "portrait_lock"}""")
        assertTrue(AppHost.runUntil { calledInOrca("captureSdkEvent").any { "onSetSdkToggles failed" in it.string(2)!! } })
        val event = Json.parseToJsonElement(calledInOrca("captureSdkEvent").last().string(2)!!).jsonObject
        assertTrue("""message = {"name": "portrait_lock"}""" in event.getValue("message").jsonPrimitive.content)
    }
}
