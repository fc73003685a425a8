package com.minolin.tapsdk

import com.minolin.tapsdk.models.TRError
import host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    private val errors = mutableListOf<TRError>()
    private var ready = 0

    @After
    fun quit() = MinoLin.quitAndCleanup()

    @Test
    fun initializeWithKnownTokenBecomesReady() {
        val app = AppHost.start()
        MinoLin.initialize("sample-api-token", "user-1", app, errorCallback = { errors.add(it) }, sdkReadyCallback = { ready++ })
        assertTrue(AppHost.runUntil { ready == 1 })
        assertTrue(MinoLin.isReady())
        assertEquals(listOf("s-101", "s-102"), MinoLin.getSurveysForPlacement("survey-wall") { errors.add(it) }.map { it.surveyId })
        assertEquals(emptyList<TRError>(), errors)
    }
}
