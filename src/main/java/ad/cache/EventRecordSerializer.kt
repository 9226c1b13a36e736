/*
 * Reads and writes EventRecord as six elements in index order: three Strings, a Double, a Long and
 * a String. Decoding fills local slots and a six-bit presence mask, then passes both to the
 * EventRecord constructor. Encoding wraps EventRecord.write$Self between beginStructure and
 * endStructure. Every element is added as non-optional, so the descriptor treats all six as
 * required.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.EventRecord

class EventRecordSerializer : GeneratedSerializer<EventRecord> {
    /**
     * This reads the companion on each call, because instance is constructed before the companion
     * descriptor exists; a field set at construction would hold null.
     */
    override val descriptor: SerialDescriptor
        get() = Companion.descriptor

    /**
     * Entries line up with element indices 0 to 5. Changing one also means changing the matching
     * decode call and descriptor entry.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            StringSerializer,
            StringSerializer,
            DoubleSerializer,
            LongSerializer,
            StringSerializer,
        )
    }

    override fun deserialize(decoder: Decoder): EventRecord {
        val dec = decoder.beginStructure(descriptor)
        // bit n is set once element n was read; the constructor reports missing elements
        var seen = 0
        var a_t: String? = null
        var b_t: String? = null
        var c_t: String? = null
        // These zero values are passed on even when d or e was absent. Only the mask tells them
        // apart from a real 0.0 or 0L.
        var d_t = 0.0
        var e_t = 0L
        var f_t: String? = null
        if (dec.decodeSequentially()) {
            a_t = dec.decodeStringElement(descriptor, 0)
            b_t = dec.decodeStringElement(descriptor, 1)
            c_t = dec.decodeStringElement(descriptor, 2)
            d_t = dec.decodeDoubleElement(descriptor, 3)
            e_t = dec.decodeLongElement(descriptor, 4)
            f_t = dec.decodeStringElement(descriptor, 5)
            // 63 is binary 111111, with all six bits set.
            seen = 63
        } else {
            var index = dec.decodeElementIndex(descriptor)
            // Each element sets its own bit, so the order of elements in the input doesn't matter.
            // For example, reading only d and f gives seen = 8 or 0x20 = 40.
            while (index != -1) {
                when (index) {
                    0 -> {
                        a_t = dec.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        b_t = dec.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        c_t = dec.decodeStringElement(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        d_t = dec.decodeDoubleElement(descriptor, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        e_t = dec.decodeLongElement(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        f_t = dec.decodeStringElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    else -> throw UnknownFieldException(index)
                }
                index = dec.decodeElementIndex(descriptor)
            }
        }
        // This must run after every read, so the decoder finishes the structure before the
        // constructor is called.
        dec.endStructure(descriptor)
        return EventRecord(seen, a_t, b_t, c_t, d_t, e_t, f_t, null)
    }

    override fun serialize(encoder: Encoder, value: EventRecord) {
        val enc = encoder.beginStructure(descriptor)
        EventRecord.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }

    companion object {
        val instance = EventRecordSerializer()
        val descriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.b1", instance, 6).apply {
            addElement("a", false)
            addElement("b", false)
            addElement("c", false)
            addElement("d", false)
            addElement("e", false)
            addElement("f", false)
        }
    }
}
