/*
 * Serializes GamParameters as a structure of two optional, nullable Boolean elements named "a" and
 * "b". serialize leaves out an element whose value is false unless the format asks for defaults.
 * deserialize reads the elements either sequentially or by index in any order, and records which
 * ones arrived in a bitmask. It then passes that mask and the values to the GamParameters
 * constructor.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

internal object GamParametersSerializer : GeneratedSerializer<GamParameters> {

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.GamParameters", this, 2).apply {
            val isOptional = true
            addElement("a", isOptional)
            addElement("b", isOptional)
        }

    override fun serialize(encoder: Encoder, value: GamParameters) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        // The test holds for true and for null, since null != false, so only a plain false is
        // omitted when defaults are not requested.
        if (output.shouldEncodeElementDefault(serialDesc, 0) || value.a != false) {
            output.encodeNullableSerializableElement(serialDesc, 0, Boolean.serializer(), value.a)
        }
        if (output.shouldEncodeElementDefault(serialDesc, 1) || value.b != false) {
            output.encodeNullableSerializableElement(serialDesc, 1, Boolean.serializer(), value.b)
        }
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): GamParameters {
        val serialDesc = descriptor
        var elementA: Boolean? = null
        var elementB: Boolean? = null
        var flags = 0
        val compositeDecoder = decoder.beginStructure(serialDesc)
        var condition = true
        // When the decoder reads in order, both elements are decoded directly and both presence
        // bits are set: 3 is binary 11.
        if (compositeDecoder.decodeSequentially()) {
            elementA = compositeDecoder.decodeNullableSerializableElement(
                serialDesc,
                0,
                Boolean.serializer(),
                null
            )
            elementB = compositeDecoder.decodeNullableSerializableElement(
                serialDesc,
                1,
                Boolean.serializer(),
                null
            )
            flags = 3
        } else {
            while (condition) {
                // -1 ends the loop once the input has no more elements, and any index above 1 is
                // rejected as unknown.
                when (val index = compositeDecoder.decodeElementIndex(serialDesc)) {
                    -1 -> condition = false
                    0 -> {
                        // The current value is passed as the previous one, so a repeated key
                        // decodes over it.
                        elementA = compositeDecoder.decodeNullableSerializableElement(
                            serialDesc,
                            0,
                            Boolean.serializer(),
                            elementA
                        )
                        // Bit 1 marks "a" and bit 2 marks "b"; if only "b" arrives, flags ends as
                        // 2 and elementA stays null.
                        flags = flags or 1
                    }

                    1 -> {
                        elementB = compositeDecoder.decodeNullableSerializableElement(
                            serialDesc,
                            1,
                            Boolean.serializer(),
                            elementB
                        )
                        flags = flags or 2
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(serialDesc)
        return GamParameters(flags, elementA, elementB)
    }

    /**
     * The order must match descriptor indices 0 and 1, each a nullable Boolean.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(Boolean.serializer().nullable, Boolean.serializer().nullable)

}
