/*
 * Checks placement queries after initialization and how the SDK's placement cache follows orca's
 * onPlacementReady and onPlacementUnavailable messages, including the errors each query reports.
 */
package com.minolin.tapsdk

import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlacementsTest : SdkTest() {
    @Test
    fun surveysComeBackAndOrcaIsToldOfTheImpression() {
        assertTrue(initialize())
        assertEquals(listOf("s-101", "s-102"), MinoLin.getSurveysForPlacement("survey-wall") { errors.add(it) }.map { it.surveyId })
        assertTrue(AppHost.runUntil { calledInOrca("onGetSurveysImpression").isNotEmpty() })
        // Getting surveys tells orca of an impression, with the placement tag as its only
        // argument.
        assertEquals(listOf("survey-wall"), calledInOrca("onGetSurveysImpression").single().args)
        assertTrue(MinoLin.hasSurveysForPlacement("quick-questions") { errors.add(it) })
    }

    @Test
    fun placementCacheFollowsOrca() {
        assertTrue(initialize())
        orcaSends("onPlacementUnavailable", """{"tag": "quick-questions"}""")
        assertFalse(MinoLin.hasSurveysForPlacement("quick-questions") { errors.add(it) })
        orcaSends("onPlacementUnavailable", """{"tag": "survey-wall", "error": {"code": 2001, "message": "no content"}}""")
        assertFalse(MinoLin.canShowContentForPlacement("survey-wall") { errors.add(it) })
        orcaSends("onPlacementReady", """{"tag": "survey-wall", "offer": {"surveys": [{"survey_identifier": "s-9"}]}}""")
        assertEquals(listOf("s-9"), MinoLin.getSurveysForPlacement("survey-wall") { errors.add(it) }.map { it.surveyId })
        // The placement reported without an error gives 2000, the one sent with orca's error
        // passes 2001 on, and the placement that became ready again adds nothing.
        assertEquals(listOf(2000, 2001), errors.map { it.code })
    }
}
