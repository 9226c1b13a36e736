/*
 * Reads and writes NamedPayload as two elements: a String and a list handled by
 * CopyOnWriteListSerializer over AdSystem.instance. Decoding records which elements were read in a
 * two-bit mask and passes the mask with the values to the NamedPayload constructor. Encoding runs
 * NamedPayload.write$Self inside beginStructure and endStructure. Both elements are declared
 * optional, so input may omit either one.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.NamedPayload

class NamedPayloadSerializer : GeneratedSerializer<NamedPayload> {
    /**
     * This is a getter, so it reads the companion descriptor only after companion setup has
     * finished, not while instance is being constructed.
     */
    override val descriptor: SerialDescriptor
        get() = Companion.descriptor

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            CopyOnWriteListSerializer(AdSystem.instance),
        )
    }

    override fun deserialize(decoder: Decoder): NamedPayload {
        val dec = decoder.beginStructure(descriptor)
        // bit n is set once element n was read; the constructor fills in defaults for the rest
        var seen = 0
        var a_t: String? = null
        var b_t: AdList? = null
        // Sequential decoding reads both elements in index order, giving mask 3 (bits 0 and 1).
        if (dec.decodeSequentially()) {
            a_t = dec.decodeStringElement(descriptor, 0)
            b_t = dec.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(AdSystem.instance), null)
            // Nothing was decoded before this point, so the sequential path passes null as the
            // list's previous value.
            seen = 3
        } else {
            var index = dec.decodeElementIndex(descriptor)
            while (index != -1) {
                when (index) {
                    0 -> {
                        a_t = dec.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // The earlier b_t goes in as the previous value, so a repeated b element
                        // is given what was already decoded.
                        b_t = dec.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(AdSystem.instance), b_t)
                        seen = seen or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
                index = dec.decodeElementIndex(descriptor)
            }
        }
        dec.endStructure(descriptor)
        // If the input is empty, seen is 0 and both values are null.
        return NamedPayload(seen, a_t, b_t, null)
    }

    override fun serialize(encoder: Encoder, value: NamedPayload) {
        val enc = encoder.beginStructure(descriptor)
        NamedPayload.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }

    companion object {
        val instance = NamedPayloadSerializer()
        /**
         * The descriptor receives instance as its serializer, so instance has to be declared
         * first, as it is here.
         */
        val descriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d2", instance, 2).apply {
            addElement("a", true)
            addElement("b", true)
        }
    }
}
