/*
 * Reads and writes SimpleInfoHolder, which has a single element: a list handled by
 * CopyOnWriteListSerializer over SimpleInfoSerializer. Decoding passes a one-bit presence flag and
 * the list to the SimpleInfoHolder constructor. Encoding runs SimpleInfoHolder.write$Self between
 * beginStructure and endStructure. The element is declared optional, so an empty structure is
 * accepted.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.SimpleInfoHolder

class SimpleInfoHolderSerializer : GeneratedSerializer<SimpleInfoHolder> {
    /**
     * This getter defers to the companion, whose descriptor is assigned only after instance has
     * been created.
     */
    override val descriptor: SerialDescriptor
        get() = Companion.descriptor

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            CopyOnWriteListSerializer(SimpleInfoSerializer),
        )
    }

    override fun deserialize(decoder: Decoder): SimpleInfoHolder {
        val dec = decoder.beginStructure(descriptor)
        // bit 0 is set once the element was read; the constructor fills in the default otherwise
        var seen = 0
        var a_t: AdList? = null
        if (dec.decodeSequentially()) {
            a_t = dec.decodeSerializableElement(descriptor, 0, CopyOnWriteListSerializer(SimpleInfoSerializer), null)
            // With a single element, sequential decoding always reads it, so the flag is 1.
            seen = 1
        } else {
            var index = dec.decodeElementIndex(descriptor)
            while (index != -1) {
                when (index) {
                    0 -> {
                        a_t = dec.decodeSerializableElement(descriptor, 0, CopyOnWriteListSerializer(SimpleInfoSerializer), a_t)
                        // Plain assignment gives the same result as or-ing bit 0, because there is
                        // only one bit.
                        seen = 1
                    }
                    else -> throw UnknownFieldException(index)
                }
                // Any index other than 0 throws, and -1 ends the loop.
                index = dec.decodeElementIndex(descriptor)
            }
        }
        dec.endStructure(descriptor)
        // If a was absent, seen is 0 and a_t is null.
        return SimpleInfoHolder(seen, a_t, null)
    }

    override fun serialize(encoder: Encoder, value: SimpleInfoHolder) {
        val enc = encoder.beginStructure(descriptor)
        SimpleInfoHolder.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }

    companion object {
        val instance = SimpleInfoHolderSerializer()
        /**
         * The descriptor takes instance as its serializer, so declaring instance first keeps it
         * initialized here.
         */
        val descriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h1", instance, 1).apply {
            addElement("a", true)
        }
    }
}
