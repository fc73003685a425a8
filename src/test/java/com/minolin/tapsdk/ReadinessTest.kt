/*
 * Checks when canShowContentForPlacement answers true: only after initialization, while online,
 * and for a placement orca reported.
 */
package com.minolin.tapsdk

import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadinessTest : SdkTest() {
    @Test
    fun canShowContentBeforeInitializeReportsError6000() {
        assertFalse(MinoLin.canShowContentForPlacement("survey-wall") { errors.add(it) })
        // Before initialize, the call reports 6000 through the given error callback.
        assertEquals(listOf(6000), errors.map { it.code })
    }

    @Test
    fun canShowContentWhenReadyOnlineAndPlacementKnown() {
        assertTrue(initialize())
        assertTrue(MinoLin.canShowContentForPlacement("survey-wall") { errors.add(it) })
        assertFalse(MinoLin.canShowContentForPlacement("no-such-tag") { errors.add(it) })
        AppHost.setOnline(false)
        assertFalse(MinoLin.canShowContentForPlacement("survey-wall") { errors.add(it) })
        // The ready, online, known case adds no error; the unknown tag gives 2000 and being
        // offline gives 1005.
        assertEquals(listOf(2000, 1005), errors.map { it.code })
    }
}
