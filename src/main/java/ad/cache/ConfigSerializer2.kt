/*
 * Kotlinx serializer for ServerPayload with two elements: a required string "a" and an optional
 * queue "b" read with ConcurrentQueueSerializer. Encoding goes through ServerPayload.write$Self.
 * Decoding collects both values and records which elements were read in a bit mask. It then passes
 * the mask, both values and a trailing null to the ServerPayload constructor.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import tech.jalvalor.core_sdk.core.ServerPayload

internal object ConfigSerializer2 : kotlinx.serialization.internal.GeneratedSerializer<ServerPayload> {
    override val descriptor: SerialDescriptor = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.f2", this, 2).apply {
        addElement("a", isOptional = false)
        addElement("b", isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: ServerPayload) {
        val composite = encoder.beginStructure(descriptor)
        tech.jalvalor.core_sdk.core.ServerPayload.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ServerPayload {
        val composite = decoder.beginStructure(descriptor)
        var startItemIndex = 0
        var stringItemIndex: String? = null
        var items: ConcurrentQueueCollection<*>? = null

        // In sequential mode the decoder supplies both elements in order, so the mask is set
        // straight to 3.
        if (composite.decodeSequentially()) {
            startItemIndex = 3
            stringItemIndex = composite.decodeStringElement(descriptor, 0)
            items = composite.decodeSerializableElement(descriptor, 1, ConcurrentQueueSerializer(kotlinx.serialization.internal.i0_2), null)
        } else {
            var stillReading = true
            // Otherwise elements arrive in any order until decodeElementIndex returns -1. Element
            // 0 sets bit 1 and element 1 sets bit 2, so input holding only "a" leaves the mask at
            // 1. Any other index throws UnknownFieldException.
            while (stillReading) {
                val index = composite.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> stillReading = false
                    0 -> {
                        stringItemIndex = composite.decodeStringElement(descriptor, 0)
                        startItemIndex = startItemIndex or 1
                    }
                    1 -> {
                        // The queue read so far for this element is passed back as its previous
                        // value.
                        items = composite.decodeSerializableElement(descriptor, 1, ConcurrentQueueSerializer(kotlinx.serialization.internal.i0_2), items)
                        startItemIndex = startItemIndex or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        return ServerPayload(
            startItemIndex,
            stringItemIndex,
            items,
            null
        )
    }

    /**
     * The order here matches descriptor indices 0 and 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            ConcurrentQueueSerializer(kotlinx.serialization.internal.i0_2)
        )
    }
}
