/*
 * Serializes Timestamps as a structure of three optional Long elements "a", "b" and "c", mapped to
 * adCacheTs, systemUptimeAdCacheTs and bootCount at indices 0 to 2. Decoding tolerates missing
 * elements by keeping 0, while encoding always writes all three. The file-level suppression allows
 * use of the internal serializer base types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.Timestamps

@OptIn(InternalSerializationApi::class)
object TimestampsSerializer : GeneratedSerializer<Timestamps> {
    /**
     * Passing true to addElement marks each element optional, so input may omit any of them.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d5", this, 3).apply {
        addElement("a", true)
        addElement("b", true)
        addElement("c", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> = Array(3) { Long.serializer() }

    override fun deserialize(decoder: Decoder): Timestamps {
        val compositeDecoder = decoder.beginStructure(descriptor)
        // These zero defaults are what an omitted element decodes to.
        var adCacheTs = 0L
        var systemUptimeAdCacheTs = 0L
        var bootCount = 0L

        // In sequential mode, the format delivers all three elements in index order, so they are
        // read without index lookup.
        if (compositeDecoder.decodeSequentially()) {
            adCacheTs = compositeDecoder.decodeLongElement(descriptor, 0)
            systemUptimeAdCacheTs = compositeDecoder.decodeLongElement(descriptor, 1)
            bootCount = compositeDecoder.decodeLongElement(descriptor, 2)
        } else {
            while (true) {
                // Elements may come in any order; a repeated index overwrites the earlier value,
                // and an index other than 0, 1 or 2 throws UnknownFieldException.
                when (val elementIndex = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> adCacheTs = compositeDecoder.decodeLongElement(descriptor, 0)
                    1 -> systemUptimeAdCacheTs = compositeDecoder.decodeLongElement(descriptor, 1)
                    2 -> bootCount = compositeDecoder.decodeLongElement(descriptor, 2)
                    else -> throw UnknownFieldException(elementIndex)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // Example: input holding only "a" = 5 yields adCacheTs 5, systemUptimeAdCacheTs 0 and
        // bootCount 0.
        return Timestamps(adCacheTs = adCacheTs, systemUptimeAdCacheTs = systemUptimeAdCacheTs, bootCount = bootCount)
    }

    /**
     * Writes each field at the same index deserialize reads it from, including fields equal to
     * zero.
     */
    override fun serialize(encoder: Encoder, value: Timestamps) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        compositeEncoder.encodeLongElement(descriptor, 0, value.adCacheTs)
        compositeEncoder.encodeLongElement(descriptor, 1, value.systemUptimeAdCacheTs)
        compositeEncoder.encodeLongElement(descriptor, 2, value.bootCount)
        compositeEncoder.endStructure(descriptor)
    }
}
