/*
 * Reads and writes TextRecord as a structure of twenty string elements named a to t, each declared
 * required. When the decoder supports sequential decoding, indexes 0 to 19 are read in order.
 * Otherwise a loop reads whatever index the decoder reports, in any order. Each read sets its bit
 * in a mask, and the mask plus all twenty values go to TextRecord's mask-taking constructor.
 * Writing goes through TextRecord.write$Self. The file-level opt-in and suppressions allow use of
 * the internal serialization API and members.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.TextRecord

object TextRecordSerializer : GeneratedSerializer<TextRecord> {
    /**
     * The serial name identifies the structure to formats. The count of 20 must equal the number
     * of addElement calls.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i2", this, 20).also {
            // isOptional = false marks every element required, unlike MixedRecordSerializer, where
            // all eight are optional.
            it.addElement("${'a'}", isOptional = false)
            it.addElement("${'b'}", isOptional = false)
            it.addElement("${'c'}", isOptional = false)
            it.addElement("${'d'}", isOptional = false)
            it.addElement("${'e'}", isOptional = false)
            it.addElement("${'f'}", isOptional = false)
            it.addElement("${'g'}", isOptional = false)
            it.addElement("${'h'}", isOptional = false)
            it.addElement("${'i'}", isOptional = false)
            it.addElement("${'j'}", isOptional = false)
            it.addElement("${'k'}", isOptional = false)
            it.addElement("${'l'}", isOptional = false)
            it.addElement("${'m'}", isOptional = false)
            it.addElement("${'n'}", isOptional = false)
            it.addElement("${'o'}", isOptional = false)
            it.addElement("${'p'}", isOptional = false)
            it.addElement("${'q'}", isOptional = false)
            it.addElement("${'r'}", isOptional = false)
            it.addElement("${'s'}", isOptional = false)
            it.addElement("${'t'}", isOptional = false)
        }

    override fun childSerializers(): Array<KSerializer<*>> =
        Array(20) { StringSerializer }

    override fun deserialize(decoder: Decoder): TextRecord = decoder.decodeStructure(descriptor) {
        // Each value stays null unless its element is read.
        var value0: String? = null
        var value1: String? = null
        var value2: String? = null
        var value3: String? = null
        var value4: String? = null
        var value5: String? = null
        var value6: String? = null
        var value7: String? = null
        var value8: String? = null
        var value9: String? = null
        var value10: String? = null
        var value11: String? = null
        var value12: String? = null
        var value13: String? = null
        var value14: String? = null
        var value15: String? = null
        var value16: String? = null
        var value17: String? = null
        var value18: String? = null
        var value19: String? = null
        // bit mask of the elements that were read; the constructor checks that all are present
        var seen = 0
        var isDecoding = true
        // The sequential path reads all twenty without consulting the decoder for indexes, so it
        // relies on the input holding every element in order.
        if (decodeSequentially()) {
            value0 = decodeStringElement(descriptor, 0)
            value1 = decodeStringElement(descriptor, 1)
            value2 = decodeStringElement(descriptor, 2)
            value3 = decodeStringElement(descriptor, 3)
            value4 = decodeStringElement(descriptor, 4)
            value5 = decodeStringElement(descriptor, 5)
            value6 = decodeStringElement(descriptor, 6)
            value7 = decodeStringElement(descriptor, 7)
            value8 = decodeStringElement(descriptor, 8)
            value9 = decodeStringElement(descriptor, 9)
            value10 = decodeStringElement(descriptor, 10)
            value11 = decodeStringElement(descriptor, 11)
            value12 = decodeStringElement(descriptor, 12)
            value13 = decodeStringElement(descriptor, 13)
            value14 = decodeStringElement(descriptor, 14)
            value15 = decodeStringElement(descriptor, 15)
            value16 = decodeStringElement(descriptor, 16)
            value17 = decodeStringElement(descriptor, 17)
            value18 = decodeStringElement(descriptor, 18)
            value19 = decodeStringElement(descriptor, 19)
            // 1048575 is 0xFFFFF, the low twenty bits set, one per element.
            seen = 1048575
        } else while (isDecoding) {
            when (val index = decodeElementIndex(descriptor)) {
                -1 -> { isDecoding = false }
                // Element i sets bit 1 shl i, so index 10 sets 0x400. A repeated index overwrites
                // the earlier value.
                0 -> { value0 = decodeStringElement(descriptor, 0); seen = seen or 0x1 }
                1 -> { value1 = decodeStringElement(descriptor, 1); seen = seen or 0x2 }
                2 -> { value2 = decodeStringElement(descriptor, 2); seen = seen or 0x4 }
                3 -> { value3 = decodeStringElement(descriptor, 3); seen = seen or 0x8 }
                4 -> { value4 = decodeStringElement(descriptor, 4); seen = seen or 0x10 }
                5 -> { value5 = decodeStringElement(descriptor, 5); seen = seen or 0x20 }
                6 -> { value6 = decodeStringElement(descriptor, 6); seen = seen or 0x40 }
                7 -> { value7 = decodeStringElement(descriptor, 7); seen = seen or 0x80 }
                8 -> { value8 = decodeStringElement(descriptor, 8); seen = seen or 0x100 }
                9 -> { value9 = decodeStringElement(descriptor, 9); seen = seen or 0x200 }
                10 -> { value10 = decodeStringElement(descriptor, 10); seen = seen or 0x400 }
                11 -> { value11 = decodeStringElement(descriptor, 11); seen = seen or 0x800 }
                12 -> { value12 = decodeStringElement(descriptor, 12); seen = seen or 0x1000 }
                13 -> { value13 = decodeStringElement(descriptor, 13); seen = seen or 0x2000 }
                14 -> { value14 = decodeStringElement(descriptor, 14); seen = seen or 0x4000 }
                15 -> { value15 = decodeStringElement(descriptor, 15); seen = seen or 0x8000 }
                16 -> { value16 = decodeStringElement(descriptor, 16); seen = seen or 0x10000 }
                17 -> { value17 = decodeStringElement(descriptor, 17); seen = seen or 0x20000 }
                18 -> { value18 = decodeStringElement(descriptor, 18); seen = seen or 0x40000 }
                19 -> { value19 = decodeStringElement(descriptor, 19); seen = seen or 0x80000 }
                else -> throw UnknownFieldException(index)
            }
        }
        // The mask is passed first and the trailing null fills the constructor's last parameter.
        TextRecord(seen,value0,value1,value2,value3,value4,value5,value6,value7,value8,value9,value10,value11,value12,value13,value14,value15,value16,value17,value18,value19,null)
    }

    override fun serialize(encoder: Encoder, value: TextRecord) = encoder.encodeStructure(descriptor) {
        // write$Self emits the values through this structure encoder with the same descriptor, so
        // names and indexes match what deserialize reads.
        TextRecord.`write$Self`(value,this,descriptor)
    }
}
