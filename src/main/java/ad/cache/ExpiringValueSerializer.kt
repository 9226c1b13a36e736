/*
 * Reads and writes ExpiringValue as two optional elements: a Long a, and a list b of ads decoded
 * by CopyOnWriteListSerializer over AdDataSerializer. Serializing delegates to
 * ExpiringValue.write$Self. Deserializing reads both elements in order when the decoder supports
 * sequential decoding, or otherwise loops over indices. Each element read sets a bit in a presence
 * mask, which is passed to the constructor with the values.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.ExpiringValue

object ExpiringValueSerializer : GeneratedSerializer<ExpiringValue> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h5", this, 2).let { serialDesc ->
            serialDesc.addElement("a", isOptional = true)
            serialDesc.addElement("b", isOptional = true)
            serialDesc
        }

    override fun serialize(encoder: Encoder, value: ExpiringValue) {
        val compositeOutput = encoder.beginStructure(descriptor)
        ExpiringValue.`write$Self`(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ExpiringValue {
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit mask of the elements that were present, used for the defaults
        var seen = 0
        var _a: Long = 0
        var _b: AdList? = null
        // On the sequential path both elements are always read, giving mask 3, bits 0 and 1.
        if (compositeDecoder.decodeSequentially()) {
            _a = compositeDecoder.decodeLongElement(descriptor, 0)
            // A new list serializer is built at each use. The element serializer must stay
            // AdDataSerializer here, in the loop and in childSerializers.
            _b = compositeDecoder.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(AdDataSerializer), null)
            seen = 3
        } else {
            var done = false
            while (!done) {
                // When only b is present the mask is 2 and a stays 0. An unknown index throws
                // UnknownFieldException.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> done = true
                    0 -> {
                        _a = compositeDecoder.decodeLongElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        _b = compositeDecoder.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(AdDataSerializer), _b)
                        seen = seen or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // The mask comes first, followed by a and then b.
        return ExpiringValue(seen, _a, _b, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            Long.serializer(),
            CopyOnWriteListSerializer(
                AdDataSerializer
            )
        )
    }
}
