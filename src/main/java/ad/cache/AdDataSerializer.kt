/*
 * Reads and writes the seven-field BidderConfig record by hand through the kotlinx.serialization
 * plugin interfaces. The descriptor defines seven optional elements, and childSerializers gives
 * one serializer per element in the same order. deserialize fills local variables and records each
 * decoded element as one bit in a mask, then passes that mask and the values to the constructor.
 * serialize delegates the field writing to BidderConfig.write$Self. The OptIn and Suppress
 * annotations let the file use the internal serialization API and that member.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.BidderConfig

object AdDataSerializer : GeneratedSerializer<BidderConfig> {
    /**
     * The element count of 7 passed here must match the seven addElement calls below. Element
     * indices 0 to 6 follow the order of those calls.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.h6", this, 7
    ).apply {
        // The second argument marks each element as optional, so input that lacks any of them
        // still decodes, and the missing field keeps its default.
        addElement("a", true)
        addElement("d", true)
        addElement("e", true)
        addElement("f", true)
        addElement("g", true)
        addElement("i", true)
        addElement("j", true)
    }

    /**
     * Each position must match the element index and the decode call used for it: 0 and 6 are
     * String, 1 and 3 are Long, and 2, 4 and 5 are Double.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            Long.serializer(),
            Double.serializer(),
            Long.serializer(),
            Double.serializer(),
            Double.serializer(),
            String.serializer()
        )
    }

    override fun deserialize(decoder: Decoder): BidderConfig {
        val compositeDecoder = decoder.beginStructure(descriptor)
        // one bit per element that was decoded
        var seenMask: Int
        // These are the values for absent elements: null for the two strings and zero for the
        // numbers.
        var bidderName: String? = null
        var timeoutMillis = 0L
        var floorPrice = 0.0
        var expiryMillis = 0L
        var bidMultiplier = 0.0
        var minPrice = 0.0
        var currency: String? = null

        // In sequential mode the format supplies every element in index order, so all seven are
        // read and the mask is set to 127, which is binary 1111111 with one bit for each element.
        if (compositeDecoder.decodeSequentially()) {
            bidderName = compositeDecoder.decodeStringElement(descriptor, 0)
            timeoutMillis = compositeDecoder.decodeLongElement(descriptor, 1)
            floorPrice = compositeDecoder.decodeDoubleElement(descriptor, 2)
            expiryMillis = compositeDecoder.decodeLongElement(descriptor, 3)
            bidMultiplier = compositeDecoder.decodeDoubleElement(descriptor, 4)
            minPrice = compositeDecoder.decodeDoubleElement(descriptor, 5)
            currency = compositeDecoder.decodeStringElement(descriptor, 6)
            seenMask = 127
        } else {
            seenMask = 0
            // Here elements arrive in any order until decodeElementIndex returns -1. For example,
            // input holding only elements 0 and 2 gives a mask of 1 or 4, which is 5. A repeated
            // index overwrites the earlier value and leaves the mask as it was.
            while (true) {
                val index = compositeDecoder.decodeElementIndex(descriptor)
                if (index == -1) break

                when (index) {
                    0 -> {
                        bidderName = compositeDecoder.decodeStringElement(descriptor, index)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        timeoutMillis = compositeDecoder.decodeLongElement(descriptor, index)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        floorPrice = compositeDecoder.decodeDoubleElement(descriptor, index)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        expiryMillis = compositeDecoder.decodeLongElement(descriptor, index)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        bidMultiplier = compositeDecoder.decodeDoubleElement(descriptor, index)
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        minPrice = compositeDecoder.decodeDoubleElement(descriptor, index)
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        currency = compositeDecoder.decodeStringElement(descriptor, index)
                        seenMask = seenMask or 0x40
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // endStructure must follow the last element read so the decoder can close the structure
        // before the object is built.
        compositeDecoder.endStructure(descriptor)
        return BidderConfig(
            seenMask,
            bidderName,
            timeoutMillis,
            floorPrice,
            expiryMillis,
            bidMultiplier,
            minPrice,
            currency,
            null
        )
    }

    override fun serialize(encoder: Encoder, value: BidderConfig) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        // Writing the fields is left to write$Self, between the begin and end calls on the same
        // descriptor.
        BidderConfig.`write$Self`(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }
}
