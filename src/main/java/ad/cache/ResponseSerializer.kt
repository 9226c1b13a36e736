/*
 * Kotlinx serializer for AdResponse with seven elements named "a" to "g". The first is a required
 * string; the six optional ones are three nullable Ints, a nullable Boolean and two nullable
 * Strings. Encoding goes through AdResponse.write$Self inside one structure. Decoding fills one
 * local per element and marks each element read as bit 1 shl index in a mask. It then passes the
 * mask, the seven values and a trailing null to the AdResponse constructor.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import tech.jalvalor.core_sdk.core.AdResponse

internal object ResponseSerializer : kotlinx.serialization.internal.GeneratedSerializer<AdResponse> {
    override val descriptor: SerialDescriptor = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.o3",
        this,
        7
    ).apply {
        addElement("a", isOptional = false)
        addElement("b", isOptional = true)
        addElement("c", isOptional = true)
        addElement("d", isOptional = true)
        addElement("e", isOptional = true)
        addElement("f", isOptional = true)
        addElement("g", isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: AdResponse) {
        val composite = encoder.beginStructure(descriptor)
        tech.jalvalor.core_sdk.core.AdResponse.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdResponse {
        val composite = decoder.beginStructure(descriptor)
        var partialResponse: String? = null
        var response: Int? = null
        var partialResponse2: Int? = null
        var response2: Int? = null
        var inAppBidding: Boolean? = null
        var id: String? = null
        var bidToken: String? = null
        // Bit i of index is set once element i has been read, so a response holding only "a" and
        // "e" ends with 1 or 16, which is 17.
        var index = 0

        if (composite.decodeSequentially()) {
            // 127 has the seven low bits all set, because sequential decoding reads every element
            // from 0 to 6 in order.
            index = 127
            partialResponse = composite.decodeStringElement(descriptor, 0)
            // Elements 1 to 6 use nullable decoding, so an explicit null in the input is stored as
            // null rather than rejected.
            response = composite.decodeNullableSerializableElement(
                descriptor, 1, Int.serializer(), null
            ) as Int?
            partialResponse2 = composite.decodeNullableSerializableElement(
                descriptor, 2, Int.serializer(), null
            ) as Int?
            response2 = composite.decodeNullableSerializableElement(
                descriptor, 3, Int.serializer(), null
            ) as Int?
            inAppBidding = composite.decodeNullableSerializableElement(
                descriptor, 4, Boolean.serializer(), null
            ) as Boolean?
            id = composite.decodeNullableSerializableElement(
                descriptor, 5, String.serializer(), null
            ) as String?
            bidToken = composite.decodeNullableSerializableElement(
                descriptor, 6, String.serializer(), null
            ) as String?
        } else {
            var stillReading = true
            while (stillReading) {
                // In the default path elements may come in any order. -1 ends the loop, and any
                // index above 6 throws UnknownFieldException.
                when (val index2 = composite.decodeElementIndex(descriptor)) {
                    -1 -> stillReading = false
                    0 -> {
                        partialResponse = composite.decodeStringElement(descriptor, 0)
                        index = index or 1
                    }
                    1 -> {
                        // Each nullable element passes its current value as the previous value.
                        // Its bit is set even when the decoded value is null, so a present null
                        // and an absent field give different masks.
                        response = composite.decodeNullableSerializableElement(
                            descriptor,
                            1,
                            Int.serializer(),
                            response
                        ) as Int?
                        index = index or 2
                    }
                    2 -> {
                        partialResponse2 = composite.decodeNullableSerializableElement(
                            descriptor,
                            2,
                            Int.serializer(),
                            partialResponse2
                        ) as Int?
                        index = index or 4
                    }
                    3 -> {
                        response2 = composite.decodeNullableSerializableElement(
                            descriptor,
                            3,
                            Int.serializer(),
                            response2
                        ) as Int?
                        index = index or 8
                    }
                    // Element 4 sets bit 16, element 5 bit 32 and element 6 bit 64, the highest
                    // bit this mask uses.
                    4 -> {
                        inAppBidding = composite.decodeNullableSerializableElement(
                            descriptor,
                            4,
                            Boolean.serializer(),
                            inAppBidding
                        ) as Boolean?
                        index = index or 16
                    }
                    5 -> {
                        id = composite.decodeNullableSerializableElement(
                            descriptor,
                            5,
                            String.serializer(),
                            id
                        ) as String?
                        index = index or 32
                    }
                    6 -> {
                        bidToken = composite.decodeNullableSerializableElement(
                            descriptor,
                            6,
                            String.serializer(),
                            bidToken
                        ) as String?
                        index = index or 64
                    }
                    else -> throw UnknownFieldException(index2)
                }
            }
        }
        composite.endStructure(descriptor)
        // The constructor receives the mask first, then the values in descriptor order, and null
        // as its last argument.
        return AdResponse(
            index,
            partialResponse,
            response,
            partialResponse2,
            response2,
            inAppBidding,
            id,
            bidToken,
            null
        )
    }

    /**
     * The child serializer order must match the descriptor indices, with element 0 the only
     * non-nullable one.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            Int.serializer().nullable,
            Int.serializer().nullable,
            Int.serializer().nullable,
            Boolean.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable
        )
    }
}
