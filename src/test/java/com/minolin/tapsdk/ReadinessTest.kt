package com.minolin.tapsdk

import com.minolin.tapsdk.models.TRError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadinessTest {
    @Test
    fun canShowContentBeforeInitializeReportsError6000() {
        val errors = mutableListOf<TRError>()
        assertFalse(MinoLin.canShowContentForPlacement("wall") { errors.add(it) })
        assertEquals(listOf(6000), errors.map { it.code })
    }
}
