/*
 * Serializes TimedPayload as a structure of four elements named a to d: createdAt as a Long, meta
 * as a list through CopyOnWriteListSerializer(AdListElementSerializer), and tag and kind as
 * strings. Encoding writes the four in index order. Decoding accepts either sequential or
 * index-driven input and builds the payload once the structure ends.
 */
@file:OptIn(InternalSerializationApi::class)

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
import tech.jalvalor.core_sdk.core.TimedPayload

object CoreDataSerializer : GeneratedSerializer<TimedPayload> {
    /**
     * Each element is marked optional, so input may omit it. A missing a stays 0, while a missing
     * b, c or d makes the !! in deserialize throw.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d1", this, 4).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
        }

    /**
     * The order must match the element indices 0 to 3 declared in the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(Long.serializer(),
            CopyOnWriteListSerializer(AdListElementSerializer), String.serializer(), String.serializer())

    override fun deserialize(decoder: Decoder): TimedPayload {
        val dtdecoder = decoder.beginStructure(descriptor)
        var field1: Long = 0
        var field2: AdList? = null
        var field3: String? = null
        var field4: String? = null
        // In sequential mode the format supplies every element in index order, so no indices are
        // read.
        if (dtdecoder.decodeSequentially()) {
            field1 = dtdecoder.decodeLongElement(descriptor, 0)
            field2 = dtdecoder.decodeSerializableElement(descriptor, 1,
                CopyOnWriteListSerializer(AdListElementSerializer), field2)
            field3 = dtdecoder.decodeStringElement(descriptor, 2)
            field4 = dtdecoder.decodeStringElement(descriptor, 3)
        } else {
            var repeat = true
            while (repeat) {
                // Indices are read until DECODE_DONE. A repeated index overwrites the earlier
                // value, and an index above 3 throws UnknownFieldException.
                val index = dtdecoder.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> repeat = false
                    0 -> field1 = dtdecoder.decodeLongElement(descriptor, 0)
                    1 -> field2 = dtdecoder.decodeSerializableElement(descriptor, 1,
                        CopyOnWriteListSerializer(AdListElementSerializer), field2)
                    2 -> field3 = dtdecoder.decodeStringElement(descriptor, 2)
                    3 -> field4 = dtdecoder.decodeStringElement(descriptor, 3)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure has to follow the last element and come before the object is built.
        dtdecoder.endStructure(descriptor)
        return TimedPayload(field1, field2!!, field3!!, field4!!)
    }

    override fun serialize(encoder: Encoder, value: TimedPayload) {
        val dtencoder = encoder.beginStructure(descriptor)
        // Writes follow the same index order as the descriptor.
        dtencoder.encodeLongElement(descriptor, 0, value.createdAt)
        dtencoder.encodeSerializableElement(
            descriptor, 1, CopyOnWriteListSerializer(AdListElementSerializer),
            value.meta
        )
        dtencoder.encodeStringElement(descriptor, 2, value.tag)
        dtencoder.encodeStringElement(descriptor, 3, value.kind)
        dtencoder.endStructure(descriptor)
    }
}
