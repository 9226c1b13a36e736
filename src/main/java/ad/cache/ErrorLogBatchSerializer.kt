/*
 * Reads and writes ErrorLogBatch as a three-element structure: a Long, a list handled by
 * CopyOnWriteListSerializer over ErrorLogSerializer, and a second Long. Decoding fills local slots
 * and a bitmask of which elements were read, then passes both to the ErrorLogBatch constructor.
 * Encoding hands element output to ErrorLogBatch.write$Self between beginStructure and
 * endStructure. The companion descriptor names the elements a, b and c, and marks all three
 * optional.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.ErrorLogBatch

class ErrorLogBatchSerializer : GeneratedSerializer<ErrorLogBatch> {
    /**
     * This is a getter, not a stored field, because the companion builds instance before
     * descriptor; a copy taken at construction would still be null.
     */
    override val descriptor: SerialDescriptor
        get() = Companion.descriptor

    /**
     * The order must match element indices 0, 1 and 2 in the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            LongSerializer,
            CopyOnWriteListSerializer(ErrorLogSerializer),
            LongSerializer,
        )
    }

    override fun deserialize(decoder: Decoder): ErrorLogBatch {
        val dec = decoder.beginStructure(descriptor)
        // bit n is set once element n was read; the constructor fills in defaults for the rest
        var seen = 0
        var a_t = 0L
        var b_t: AdList? = null
        var c_t = 0L
        // A format that decodes sequentially supplies every element in index order, so all three
        // are read and the mask becomes 7 (bits 0, 1 and 2).
        if (dec.decodeSequentially()) {
            a_t = dec.decodeLongElement(descriptor, 0)
            b_t = dec.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(ErrorLogSerializer), null)
            c_t = dec.decodeLongElement(descriptor, 2)
            seen = 7
        } else {
            var index = dec.decodeElementIndex(descriptor)
            // -1 ends the structure, and any index above 2 throws. For example, input holding only
            // c gives seen = 4, so a and b are passed as 0L and null with their bits clear.
            while (index != -1) {
                when (index) {
                    0 -> {
                        a_t = dec.decodeLongElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // Passing the earlier b_t as the previous value means a repeated b element
                        // is given what was already decoded.
                        b_t = dec.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(ErrorLogSerializer), b_t)
                        seen = seen or 2
                    }
                    2 -> {
                        c_t = dec.decodeLongElement(descriptor, 2)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
                index = dec.decodeElementIndex(descriptor)
            }
        }
        dec.endStructure(descriptor)
        return ErrorLogBatch(seen, a_t, b_t, c_t, null)
    }

    override fun serialize(encoder: Encoder, value: ErrorLogBatch) {
        val enc = encoder.beginStructure(descriptor)
        ErrorLogBatch.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }

    companion object {
        val instance = ErrorLogBatchSerializer()
        val descriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h3", instance, 3).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
        }
    }
}
