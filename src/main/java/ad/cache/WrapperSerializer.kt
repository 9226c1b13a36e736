/*
 * Converts EventWrapper, a structure with one element, to and from kotlinx.serialization formats.
 * Element "a" is optional and holds a list decoded through
 * CopyOnWriteListSerializer(AdItemSerializer) and cast to AdList. deserialize passes that value
 * and a one-bit presence mask to EventWrapper's constructor, and serialize delegates field writing
 * to write$Self.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.EventWrapper

@OptIn(InternalSerializationApi::class)
object WrapperSerializer : GeneratedSerializer<EventWrapper> {

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.b2", this, 1).apply {
        addElement("a", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // This must match the serializer passed in both decode branches below, or encoding and
        // decoding disagree.
        return arrayOf(CopyOnWriteListSerializer(AdItemSerializer))
    }

    override fun deserialize(decoder: Decoder): EventWrapper {
        val descr = descriptor
        val reader = decoder.beginStructure(descr)
        var seen: Int
        var settings: AdList? = null

        if (reader.decodeSequentially()) {
            settings = reader.decodeSerializableElement(
                descr, 0, CopyOnWriteListSerializer(AdItemSerializer), null
            ) as AdList?
            seen = 1
        } else {
            seen = 0
            loop@ while (true) {
                when (val index = reader.decodeElementIndex(descr)) {
                    -1 -> break@loop
                    0 -> {
                        // The current settings value is passed as the previous value, so a decoder
                        // can use it if element "a" appears more than once.
                        settings = reader.decodeSerializableElement(
                            descr, 0, CopyOnWriteListSerializer(AdItemSerializer), settings
                        ) as AdList?
                        seen = 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        reader.endStructure(descr)
        // seen is 1 when element "a" was read and 0 otherwise, and in that case settings stays
        // null.
        return EventWrapper(seen, settings, null)
    }

    override fun serialize(encoder: Encoder, value: EventWrapper) {
        val props = descriptor
        val writer = encoder.beginStructure(props)
        EventWrapper.`write$Self`(value, writer, props)
        writer.endStructure(props)
    }
}
