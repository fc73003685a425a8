/*
 * Checks that user data reaches orca: the identifier is stored in shared preferences and sent,
 * attributes come from init options and sendUserAttributes, and sending attributes without a user
 * identifier gives an error.
 */
package com.minolin.tapsdk

import host.AppHost
import kotlinx.serialization.json.JsonPrimitive
import orca.Orca
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UserTest : SdkTest() {
    @Test
    fun setUserIdentifierStoresItAndTellsOrca() {
        assertTrue(initialize())
        MinoLin.setUserIdentifier("user-2")
        assertTrue(AppHost.runUntil { Orca.user == "user-2" })
        // Reads the identifier from the "tr_orca_params" preferences.
        val stored = app.getSharedPreferences("tr_orca_params", 0).getString("user_identifier", null)
        assertEquals("user-2", stored)
    }

    @Test
    fun userAttributesReachOrcaFromInitOptionsAndSendUserAttributes() {
        // Values with quotes check that attributes keep their text when passed to orca as JSON.
        assertTrue(initialize(options = TapInitOptions(hashMapOf("age" to 31, "nick" to "Ann \"A\""))))
        assertTrue(AppHost.runUntil { Orca.attributes["age"] == JsonPrimitive(31) })
        assertEquals(JsonPrimitive("Ann \"A\""), Orca.attributes["nick"])
        MinoLin.sendUserAttributes(hashMapOf("city" to "O'Neill \"Oslo\""), true) { errors.add(it) }
        // With the flag true, orca ends up holding only the new attribute, not the ones from
        // initialization.
        assertTrue(AppHost.runUntil { Orca.attributes == mapOf("city" to JsonPrimitive("O'Neill \"Oslo\"")) })
    }

    @Test
    fun sendUserAttributesWithoutUserIdentifierGivesError1001() {
        MinoLin.sendUserAttributes(hashMapOf("city" to "Oslo"), false) { errors.add(it) }
        // Without initialize there is no user identifier, so the call reports 1001.
        assertEquals(listOf(1001), errors.map { it.code })
    }
}
