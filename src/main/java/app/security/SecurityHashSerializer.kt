/*
 * A kotlinx.serialization serializer for SecurityHash that maps its three nullable strings to the
 * optional keys placement_tag, sec_token and sec_timestamp. The descriptor, childSerializers and
 * the element indices used in deserialize and serialize must keep the same 0, 1, 2 order. Adding a
 * field means updating all of them together with the SecurityHash constructor call.
 */
package app.security

import com.minolin.tapsdk.SecurityHash
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object SecurityHashSerializer : GeneratedSerializer<SecurityHash> {
    /**
     * All three elements are optional and nullable, so a payload missing any key still decodes,
     * leaving that field null.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.minolin.tapsdk.SecurityHash") {
        element("placement_tag", String.serializer().nullable.descriptor, isOptional = true)
        element("sec_token", String.serializer().nullable.descriptor, isOptional = true)
        element("sec_timestamp", String.serializer().nullable.descriptor, isOptional = true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(String.serializer().nullable, String.serializer().nullable, String.serializer().nullable)
    }

    override fun deserialize(decoder: Decoder): SecurityHash {
        val desc = descriptor
        var placementTag: String? = null
        var secToken: String? = null
        var secTimestamp: String? = null
        val input = decoder.beginStructure(desc)
        // Sequential decoding is taken only when the format promises every element in declaration
        // order; otherwise elements arrive by index in any order, and missing ones keep their null
        // start value.
        if (input.decodeSequentially()) {
            placementTag = input.decodeNullableSerializableElement(desc, 0, String.serializer(), placementTag)
            secToken = input.decodeNullableSerializableElement(desc, 1, String.serializer(), secToken)
            secTimestamp = input.decodeNullableSerializableElement(desc, 2, String.serializer(), secTimestamp)
        } else {
            loop@ while (true) {
                when (val index = input.decodeElementIndex(desc)) {
                    // DECODE_DONE ends the object; any index outside 0 to 2 is rejected with a
                    // SerializationException.
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> placementTag = input.decodeNullableSerializableElement(desc, 0, String.serializer(), placementTag)
                    1 -> secToken = input.decodeNullableSerializableElement(desc, 1, String.serializer(), secToken)
                    2 -> secTimestamp = input.decodeNullableSerializableElement(desc, 2, String.serializer(), secTimestamp)
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        }
        // Must follow reading all elements so the decoder can finish the object before the result
        // is built.
        input.endStructure(desc)
        return SecurityHash(placementTag, secToken, secTimestamp)
    }

    /**
     * For example, with default encoding off, SecurityHash("a", null, "t") writes only
     * placement_tag and sec_timestamp.
     */
    override fun serialize(encoder: Encoder, value: SecurityHash) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Elements still at their null default are only written when defaults are encoded
        if (output.shouldEncodeElementDefault(desc, 0) || value.placementTag != null) {
            output.encodeNullableSerializableElement(desc, 0, String.serializer(), value.placementTag)
        }
        if (output.shouldEncodeElementDefault(desc, 1) || value.secToken != null) {
            output.encodeNullableSerializableElement(desc, 1, String.serializer(), value.secToken)
        }
        if (output.shouldEncodeElementDefault(desc, 2) || value.secTimestamp != null) {
            output.encodeNullableSerializableElement(desc, 2, String.serializer(), value.secTimestamp)
        }
        output.endStructure(desc)
    }
}
