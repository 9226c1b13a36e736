/*
 * Converts CoreConfig2 to and from any kotlinx.serialization format through a GeneratedSerializer
 * with 37 optional elements. The descriptor fixes each element's index and serial name.
 * childSerializers lists the value serializer for each index, and deserialize reads the same
 * indices with the same serializers, so all three must change together when an element is added,
 * removed or retyped. Decoding collects each element into an untyped local and records which
 * indices were present in two bit masks. It then passes the masks and the values to the
 * CoreConfig2 constructor, while encoding is handed to CoreConfig2's own write$Self routine.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.CoreConfig2

/**
 * The opt-in is needed because GeneratedSerializer and PluginGeneratedSerialDescriptor are marked
 * as internal serialization API in the library.
 */
@OptIn(InternalSerializationApi::class)
internal object CoreConfigSerializer3 : GeneratedSerializer<CoreConfig2> {
    /**
     * Declares 37 elements, and this count must equal the number of addElement calls below and the
     * number of slots used by childSerializers and deserialize. Passing this registers this object
     * as the descriptor's generated serializer, and the descriptor asks it for the child
     * serializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.o1", this, 37).apply {
        // Each element is added with isOptional true, so a format may leave any of them out
        // without a missing-field error; an omitted element simply gets no bit in the presence
        // masks. The names are the keys a format such as JSON reads and writes, and they are
        // offset from the indices: index 0 is named "-1", index 1 is named "0", and so on up to
        // index 34, named "33".
        addElement("-1", true)
        addElement("0", true)
        addElement("1", true)
        addElement("2", true)
        addElement("3", true)
        addElement("4", true)
        addElement("5", true)
        addElement("6", true)
        addElement("7", true)
        addElement("8", true)
        addElement("9", true)
        addElement("10", true)
        addElement("11", true)
        addElement("12", true)
        addElement("13", true)
        addElement("14", true)
        addElement("15", true)
        addElement("16", true)
        addElement("17", true)
        addElement("18", true)
        addElement("19", true)
        addElement("20", true)
        addElement("21", true)
        addElement("22", true)
        addElement("23", true)
        addElement("24", true)
        addElement("25", true)
        addElement("26", true)
        addElement("27", true)
        addElement("28", true)
        addElement("29", true)
        addElement("30", true)
        addElement("31", true)
        addElement("32", true)
        addElement("33", true)
        // The names jump here: index 35 is named "36" and index 36 is named "37", so no element
        // carries the names "34" or "35".
        addElement("36", true)
        addElement("37", true)
    }

    /**
     * Returns one serializer per element in index order, and the descriptor builds its element
     * descriptors from this array. Every entry is nullable, to match the
     * decodeNullableSerializableElement calls, so an explicit null in the input is accepted for
     * any element. The named locals are only aliases for entries 0 through 7; the rest are built
     * inline.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val intSerializer = Int.serializer()
        val element0Serializer = intSerializer.nullable
        val element1Serializer = intSerializer.nullable
        // Element 2 is the only collection: a nullable list whose items go through
        // CoreConfigSerializer. deserialize builds a fresh ListSerializer(CoreConfigSerializer) at
        // each use instead of reusing this one.
        val element2Serializer = ListSerializer(CoreConfigSerializer).nullable
        val element3Serializer = intSerializer.nullable
        val stringSerializer = String.serializer()
        val element4Serializer = stringSerializer.nullable
        val element5Serializer = stringSerializer.nullable
        val element6Serializer = stringSerializer.nullable
        val element7Serializer = intSerializer.nullable
        val booleanSerializer = Boolean.serializer()
        // The array is read by position. Index 21 is the only Double and index 2 the only list,
        // and every other entry is Int, String or Boolean. For example, position 8 is Boolean and
        // position 12 is String, which is exactly what deserialize decodes at indices 8 and 12.
        return arrayOf(element0Serializer, element1Serializer, element2Serializer, element3Serializer, element4Serializer, element5Serializer, element6Serializer, element7Serializer, booleanSerializer.nullable, booleanSerializer.nullable, intSerializer.nullable, intSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable, booleanSerializer.nullable, intSerializer.nullable, booleanSerializer.nullable, booleanSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable, intSerializer.nullable, Double.serializer().nullable, stringSerializer.nullable, intSerializer.nullable, booleanSerializer.nullable, booleanSerializer.nullable, booleanSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable, intSerializer.nullable, stringSerializer.nullable, booleanSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable
        )
    }

    /**
     * Opens the structure, fills up to 37 locals either in one fixed-order pass or in a loop
     * driven by element index, and closes the structure. It then casts each local to its element
     * type and builds CoreConfig2. An element that never appears keeps its initial null and has
     * its mask bit clear.
     */
    override fun deserialize(decoder: Decoder): CoreConfig2 {
        val serialDescriptor: SerialDescriptor = descriptor
        // beginStructure is paired with the endStructure call below on the normal path. An
        // exception raised while reading, such as UnknownFieldException, leaves the method without
        // reaching that call.
        val compositeDecoder = decoder.beginStructure(serialDescriptor)
        val intSerializer = Int.serializer()
        val stringSerializer = String.serializer()
        val booleanSerializer = Boolean.serializer()
        val doubleSerializer = Double.serializer()
        // The locals are typed Any? so that both decode branches can assign them. Their real type
        // is only restored by the casts in the constructor call, and those casts hold as long as
        // each index is decoded with the serializer listed for it in childSerializers.
        var element0: Any? = null
        var element1: Any? = null
        var element2: Any? = null
        var element3: Any? = null
        var element4: Any? = null
        var element5: Any? = null
        var element6: Any? = null
        var element7: Any? = null
        var element8: Any? = null
        var element9: Any? = null
        var element10: Any? = null
        var element11: Any? = null
        var element12: Any? = null
        var element13: Any? = null
        var element14: Any? = null
        var element15: Any? = null
        var element16: Any? = null
        var element17: Any? = null
        var element18: Any? = null
        var element19: Any? = null
        var element20: Any? = null
        var element21: Any? = null
        var element22: Any? = null
        var element23: Any? = null
        var element24: Any? = null
        var element25: Any? = null
        var element26: Any? = null
        var element27: Any? = null
        var element28: Any? = null
        var element29: Any? = null
        var element30: Any? = null
        var element31: Any? = null
        var element32: Any? = null
        var element33: Any? = null
        var element34: Any? = null
        var element35: Any? = null
        var element36: Any? = null
        // Bit masks of the elements that were present: elements 0..31 and elements 32..36
        var seenMask: Int
        var seenMaskHigh: Int
        // decodeSequentially lets a format declare that it will supply every element in index
        // order. In that case each index from 0 to 36 is read exactly once, null is passed as the
        // previous value, and the loop below is skipped.
        if (compositeDecoder.decodeSequentially()) {
            element0 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 0, intSerializer, null)
            element1 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, intSerializer, null)
            element2 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, ListSerializer(CoreConfigSerializer), null)
            element3 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 3, intSerializer, null)
            element4 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 4, stringSerializer, null)
            element5 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 5, stringSerializer, null)
            element6 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 6, stringSerializer, null)
            element7 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 7, intSerializer, null)
            element8 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 8, booleanSerializer, null)
            element9 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 9, booleanSerializer, null)
            element10 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 10, intSerializer, null)
            element11 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 11, intSerializer, null)
            element12 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 12, stringSerializer, null)
            element13 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 13, stringSerializer, null)
            element14 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 14, booleanSerializer, null)
            element15 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 15, intSerializer, null)
            element16 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 16, booleanSerializer, null)
            element17 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 17, booleanSerializer, null)
            element18 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 18, stringSerializer, null)
            element19 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 19, stringSerializer, null)
            element20 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 20, intSerializer, null)
            element21 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 21, doubleSerializer, null)
            element22 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 22, stringSerializer, null)
            element23 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 23, intSerializer, null)
            element24 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 24, booleanSerializer, null)
            element25 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 25, booleanSerializer, null)
            element26 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 26, booleanSerializer, null)
            element27 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 27, stringSerializer, null)
            element28 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 28, stringSerializer, null)
            element29 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 29, stringSerializer, null)
            element30 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 30, stringSerializer, null)
            element31 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 31, stringSerializer, null)
            element32 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 32, intSerializer, null)
            element33 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 33, stringSerializer, null)
            element34 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 34, booleanSerializer, null)
            element35 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 35, stringSerializer, null)
            element36 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 36, stringSerializer, null)
            // The sequential pass counts every element as present: -1 has all 32 bits set,
            // covering indices 0 to 31 in the low mask.
            seenMask = -1
            // 31 is binary 11111, which sets the five high-mask bits 1, 2, 4, 8 and 16 that stand
            // for indices 32 to 36.
            seenMaskHigh = 31
        } else {
            // In the loop both masks start empty and gain a bit only when the decoder actually
            // returns that index. An element written as an explicit null therefore counts as
            // present while an omitted one does not, even though both leave the local null.
            seenMask = 0
            seenMaskHigh = 0
            var reading = true
            while (reading) {
                // decodeElementIndex returns the next element's index in whatever order the input
                // holds it, or -1 (the library's DECODE_DONE) once the structure is finished,
                // which ends the loop.
                val index = compositeDecoder.decodeElementIndex(serialDescriptor)
                // elementBit is reset to 0 on every pass and set to 1 shl index only for indices 0
                // to 31; for example, index 5 sets 32, which is 1 shl 5. For -1 and for indices 32
                // to 36 it stays 0, so the OR at the end of the pass leaves the low mask
                // unchanged.
                var elementBit = 0
                when (index) {
                    -1 -> reading = false
                    0 -> {
                        // The current local is passed as the previous value, so if the same
                        // element appears twice in the input the decoder gets what was read the
                        // first time. Whatever the second call returns is what gets stored.
                        element0 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 0, intSerializer, element0)
                        elementBit = 1
                    }
                    1 -> {
                        element1 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, intSerializer, element1)
                        elementBit = 2
                    }
                    2 -> {
                        // For the list element, the list read earlier, if any, is likewise passed
                        // as the previous value to the list serializer.
                        element2 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, ListSerializer(CoreConfigSerializer), element2)
                        elementBit = 4
                    }
                    3 -> {
                        element3 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 3, intSerializer, element3)
                        elementBit = 8
                    }
                    4 -> {
                        element4 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 4, stringSerializer, element4)
                        elementBit = 16
                    }
                    5 -> {
                        element5 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 5, stringSerializer, element5)
                        elementBit = 32
                    }
                    6 -> {
                        element6 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 6, stringSerializer, element6)
                        elementBit = 64
                    }
                    7 -> {
                        element7 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 7, intSerializer, element7)
                        elementBit = 128
                    }
                    8 -> {
                        element8 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 8, booleanSerializer, element8)
                        elementBit = 256
                    }
                    9 -> {
                        element9 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 9, booleanSerializer, element9)
                        elementBit = 512
                    }
                    10 -> {
                        element10 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 10, intSerializer, element10)
                        elementBit = 1024
                    }
                    11 -> {
                        element11 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 11, intSerializer, element11)
                        elementBit = 2048
                    }
                    12 -> {
                        element12 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 12, stringSerializer, element12)
                        elementBit = 4096
                    }
                    13 -> {
                        element13 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 13, stringSerializer, element13)
                        elementBit = 8192
                    }
                    14 -> {
                        element14 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 14, booleanSerializer, element14)
                        elementBit = 16384
                    }
                    15 -> {
                        element15 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 15, intSerializer, element15)
                        elementBit = 32768
                    }
                    16 -> {
                        element16 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 16, booleanSerializer, element16)
                        elementBit = 65536
                    }
                    17 -> {
                        element17 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 17, booleanSerializer, element17)
                        elementBit = 131072
                    }
                    18 -> {
                        element18 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 18, stringSerializer, element18)
                        elementBit = 262144
                    }
                    19 -> {
                        element19 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 19, stringSerializer, element19)
                        elementBit = 524288
                    }
                    20 -> {
                        element20 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 20, intSerializer, element20)
                        elementBit = 1048576
                    }
                    21 -> {
                        element21 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 21, doubleSerializer, element21)
                        elementBit = 2097152
                    }
                    22 -> {
                        element22 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 22, stringSerializer, element22)
                        elementBit = 4194304
                    }
                    23 -> {
                        element23 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 23, intSerializer, element23)
                        elementBit = 8388608
                    }
                    24 -> {
                        element24 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 24, booleanSerializer, element24)
                        elementBit = 16777216
                    }
                    25 -> {
                        element25 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 25, booleanSerializer, element25)
                        elementBit = 33554432
                    }
                    26 -> {
                        element26 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 26, booleanSerializer, element26)
                        elementBit = 67108864
                    }
                    27 -> {
                        element27 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 27, stringSerializer, element27)
                        elementBit = 134217728
                    }
                    28 -> {
                        element28 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 28, stringSerializer, element28)
                        elementBit = 268435456
                    }
                    29 -> {
                        element29 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 29, stringSerializer, element29)
                        elementBit = 536870912
                    }
                    30 -> {
                        element30 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 30, stringSerializer, element30)
                        elementBit = 1073741824
                    }
                    31 -> {
                        element31 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 31, stringSerializer, element31)
                        // Int.MIN_VALUE is 1 shl 31, the sign bit, so once index 31 is read the
                        // low mask is negative. When all 32 low indices have been read, the mask
                        // equals -1, the same value the sequential pass sets.
                        elementBit = Int.MIN_VALUE
                    }
                    32 -> {
                        element32 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 32, intSerializer, element32)
                        // Indices 32 to 36 do not fit in the 32-bit low mask, so they set bits
                        // directly in the high mask as 1 shl (index - 32): index 32 gives 1 and
                        // index 36 gives 16.
                        seenMaskHigh = seenMaskHigh or 1
                    }
                    33 -> {
                        element33 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 33, stringSerializer, element33)
                        seenMaskHigh = seenMaskHigh or 2
                    }
                    34 -> {
                        element34 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 34, booleanSerializer, element34)
                        seenMaskHigh = seenMaskHigh or 4
                    }
                    35 -> {
                        element35 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 35, stringSerializer, element35)
                        seenMaskHigh = seenMaskHigh or 8
                    }
                    36 -> {
                        element36 = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 36, stringSerializer, element36)
                        seenMaskHigh = seenMaskHigh or 16
                    }
                    else -> throw UnknownFieldException(index)
                }
                // Any index other than -1 and 0 to 36 throws UnknownFieldException before this
                // point. For valid indices, this line merges the bit chosen above into the low
                // mask.
                seenMask = elementBit or seenMask
            }
        }
        // Closes the structure opened above. It runs only after the loop has seen -1 or the
        // sequential pass has read all 37 elements, and it must come before the result is built.
        compositeDecoder.endStructure(serialDescriptor)
        // Both masks come first, then all 37 values in index order, then a trailing null. The
        // casts are unchecked against the Any? locals, and a null local casts to null for any of
        // these types. After the sequential pass the constructor receives -1 and 31; for an input
        // holding only indices 0 and 33 it receives 1 and 2.
        return CoreConfig2(seenMask, seenMaskHigh, element0 as Int?, element1 as Int?, element2 as List<Nothing>?, element3 as Int?, element4 as String?, element5 as String?, element6 as String?, element7 as Int?, element8 as Boolean?, element9 as Boolean?, element10 as Int?, element11 as Int?, element12 as String?, element13 as String?, element14 as Boolean?, element15 as Int?, element16 as Boolean?, element17 as Boolean?, element18 as String?, element19 as String?, element20 as Int?, element21 as Double?, element22 as String?, element23 as Int?, element24 as Boolean?, element25 as Boolean?, element26 as Boolean?, element27 as String?, element28 as String?, element29 as String?, element30 as String?, element31 as String?, element32 as Int?, element33 as String?, element34 as Boolean?, element35 as String?, element36 as String?, null)
    }

    /**
     * Encodes by opening a structure with the same descriptor, letting CoreConfig2.write$Self
     * write the elements into it, and then closing it.
     */
    override fun serialize(encoder: Encoder, value: CoreConfig2) {
        val serialDescriptor: SerialDescriptor = descriptor
        val compositeEncoder = encoder.beginStructure(serialDescriptor)
        // write$Self gets the open composite encoder and this serializer's descriptor, so whatever
        // it writes goes against the indices and names declared above. The structure must stay
        // open until write$Self returns.
        CoreConfig2.`write$Self`(value, compositeEncoder, serialDescriptor)
        compositeEncoder.endStructure(serialDescriptor)
    }
}
