/*
 * Reads and writes MixedRecord as an eight-element structure named a to h: a string, three
 * doubles, a boolean, a string and two ints, all optional. When the decoder allows sequential
 * decoding, every element is read in order. Otherwise a loop reads whichever index the decoder
 * reports and records each read in a bit mask. The mask and the values go to MixedRecord's
 * mask-taking constructor, and writing is delegated to MixedRecord.write$Self.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.MixedRecord

object MixedRecordSerializer : GeneratedSerializer<MixedRecord> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g1", this, 8).also {
            it.addElement("${'a'}", isOptional = true)
            it.addElement("${'b'}", isOptional = true)
            it.addElement("${'c'}", isOptional = true)
            it.addElement("${'d'}", isOptional = true)
            it.addElement("${'e'}", isOptional = true)
            it.addElement("${'f'}", isOptional = true)
            it.addElement("${'g'}", isOptional = true)
            it.addElement("${'h'}", isOptional = true)
        }

    /**
     * The order must match the descriptor's element indexes and the typed decode calls below.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(StringSerializer, DoubleSerializer, DoubleSerializer, DoubleSerializer, BooleanSerializer, StringSerializer, IntSerializer, IntSerializer)

    override fun deserialize(decoder: Decoder): MixedRecord = decoder.decodeStructure(descriptor) {
        var value0: String? = null
        // These are the values kept for absent elements: 0.0, false, 0, and null for the strings.
        var value1 = 0.0
        var value2 = 0.0
        var value3 = 0.0
        var value4 = false
        var value5: String? = null
        var value6 = 0
        var value7 = 0
        // bit mask of the elements that were read; missing ones take their defaults
        var seen = 0
        var isDecoding = true
        if (decodeSequentially()) {
            value0 = decodeStringElement(descriptor, 0)
            value1 = decodeDoubleElement(descriptor, 1)
            value2 = decodeDoubleElement(descriptor, 2)
            value3 = decodeDoubleElement(descriptor, 3)
            value4 = decodeBooleanElement(descriptor, 4)
            value5 = decodeStringElement(descriptor, 5)
            value6 = decodeIntElement(descriptor, 6)
            value7 = decodeIntElement(descriptor, 7)
            // 255 is 0xFF, so all eight elements count as read.
            seen = 255
        } else while (isDecoding) {
            when (val index = decodeElementIndex(descriptor)) {
                -1 -> { isDecoding = false }
                // If the same index arrives twice, the later value wins and the bit simply stays
                // set.
                0 -> { value0 = decodeStringElement(descriptor, 0); seen = seen or 0x1 }
                1 -> { value1 = decodeDoubleElement(descriptor, 1); seen = seen or 0x2 }
                2 -> { value2 = decodeDoubleElement(descriptor, 2); seen = seen or 0x4 }
                3 -> { value3 = decodeDoubleElement(descriptor, 3); seen = seen or 0x8 }
                4 -> { value4 = decodeBooleanElement(descriptor, 4); seen = seen or 0x10 }
                5 -> { value5 = decodeStringElement(descriptor, 5); seen = seen or 0x20 }
                6 -> { value6 = decodeIntElement(descriptor, 6); seen = seen or 0x40 }
                7 -> { value7 = decodeIntElement(descriptor, 7); seen = seen or 0x80 }
                else -> throw UnknownFieldException(index)
            }
        }
        // seen tells MixedRecord which values were read, and the trailing null fills the
        // constructor's last parameter.
        MixedRecord(seen,value0,value1,value2,value3,value4,value5,value6,value7,null)
    }

    override fun serialize(encoder: Encoder, value: MixedRecord) = encoder.encodeStructure(descriptor) {
        // This passes the structure encoder, so write$Self emits the elements under this same
        // descriptor and its names a to h.
        MixedRecord.`write$Self`(value,this,descriptor)
    }
}
