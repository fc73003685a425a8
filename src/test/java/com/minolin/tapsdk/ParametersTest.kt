/*
 * Checks the rules for placement custom parameters: key and value limits, replacement of a
 * repeated key, the cap on how many a set holds, conversion to JSON, building a set from a map and
 * Java serialization. It also checks that ParameterStorage's headset-plug receiver records the
 * state once and then unregisters itself.
 */
package com.minolin.tapsdk

import android.content.Intent
import app.params.ParameterStorage
import com.minolin.tapsdk.internal.models.PlacementCustomParameters
import com.minolin.tapsdk.internal.models.PlacementCustomParameters.PlacementCustomParametersException
import com.minolin.tapsdk.internal.models.PlacementCustomParameters.PlacementParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

class ParametersTest : SdkTest() {
    private fun parameter(key: String, value: String) = PlacementParameter.Builder().key(key).value(value).build()

    @Test
    fun customParametersBuildValidateAndTurnIntoJson() {
        val parameters = PlacementCustomParameters()
        parameters.addParameter(parameter("level", "1"))
        // The same key again replaces the earlier value, and a 256-character value is accepted;
        // the next lines show that 257 characters or an empty key throw.
        parameters.addParameter(parameter("level", "x".repeat(256)))
        assertEquals("""{"level":"${"x".repeat(256)}"}""", parameters.toJson().toString())
        assertThrows(PlacementCustomParametersException::class.java) { parameter("level", "x".repeat(257)) }
        assertThrows(PlacementCustomParametersException::class.java) { parameter("", "1") }
        // "level" plus k0, k1 and k2 makes four parameters; a fifth is rejected, and a map of six
        // fails as well.
        repeat(3) { parameters.addParameter(parameter("k$it", "v")) }
        assertThrows(PlacementCustomParametersException::class.java) { parameters.addParameter(parameter("k9", "v")) }
        assertThrows(PlacementCustomParametersException::class.java) { parameters.fromMap((1..6).associate { "k$it" to "v" }) }
        // The result holds only the map's entry.
        assertEquals("""{"a":"1"}""", parameters.fromMap(mapOf("a" to "1")).toJson().toString())
        // writeObject throws NotSerializableException if any part of the object graph is not
        // Serializable, so finishing without one shows the set can be serialized.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(parameters)
    }

    @Test
    fun headsetPlugIsStoredOnceAndTheReceiverUnregisters() {
        val plug = Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)
        // Each remote log builds its headers, which registers the receiver again.
        repeat(2) { ParameterStorage.buildHeaders() }
        // Two header builds leave a single receiver registered.
        assertEquals(1, shadowOf(app).getReceiversForIntent(plug).size)
        app.sendBroadcast(plug)
        // The broadcast is delivered on the main looper, so it is idled before the stored value is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("1", ParameterStorage.params["is_headphones_connected"])
        // Once the state is stored, the receiver has unregistered itself.
        assertEquals(0, shadowOf(app).getReceiversForIntent(plug).size)
    }
}
