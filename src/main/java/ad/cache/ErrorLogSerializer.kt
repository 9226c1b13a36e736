/*
 * Converts ErrorLog2 values to and from kotlinx.serialization formats using a hand-built
 * descriptor of 15 elements named "a" through "o". deserialize reads the elements either in fixed
 * order or by index as the decoder reports them, records which ones arrived in a bitmask, and
 * passes that mask with the values to ErrorLog2's constructor. serialize hands all field writing
 * to ErrorLog2's write$Self. The descriptor, childSerializers and both decode paths must agree on
 * order and types: elements 0–5 and 11–13 are String, 6, 7 and 14 are Int, 8 and 9 are Long, and
 * 10 is Double.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.ErrorLog2

@OptIn(InternalSerializationApi::class)
object ErrorLogSerializer : GeneratedSerializer<ErrorLog2> {
    /**
     * The count 15 and the element order must match childSerializers and the indices in
     * deserialize. The true flag marks each element as optional, so input may leave it out and its
     * bit in the seen mask then stays clear.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h4", this, 15)
        .apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
            addElement("e", true)
            addElement("f", true)
            addElement("g", true)
            addElement("h", true)
            addElement("i", true)
            addElement("j", true)
            addElement("k", true)
            addElement("l", true)
            addElement("m", true)
            addElement("n", true)
            addElement("o", true)
        }

    /**
     * Position n in this array gives the serializer for element n, so reordering it without also
     * changing the descriptor and the decode calls breaks round trips.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            Int.serializer(),
            Int.serializer(),
            Long.serializer(),
            Long.serializer(),
            Double.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            Int.serializer()
        )
    }

    override fun deserialize(decoder: Decoder): ErrorLog2 {
        val descriptor2 = descriptor
        val compositeDecoder = decoder.beginStructure(descriptor2)
        // bit n is set once element n has been read
        var seen = 0
        // Strings start as null and numbers start at zero. These placeholders reach the
        // constructor for any element the input skipped, with that element's bit clear in seen.
        var valueA: String? = null
        var valueB: String? = null
        var valueC: String? = null
        var valueD: String? = null
        var valueE: String? = null
        var valueF: String? = null
        var valueG = 0
        var valueH = 0
        var valueI = 0L
        var valueJ = 0L
        var valueK = 0.0
        var valueL: String? = null
        var valueM: String? = null
        var valueN: String? = null
        var valueO = 0
        // When the format declares sequential decoding, it supplies every element in index order,
        // so all 15 are read directly without asking for indices.
        if (compositeDecoder.decodeSequentially()) {
            valueA = compositeDecoder.decodeStringElement(descriptor2, 0)
            valueB = compositeDecoder.decodeStringElement(descriptor2, 1)
            valueC = compositeDecoder.decodeStringElement(descriptor2, 2)
            valueD = compositeDecoder.decodeStringElement(descriptor2, 3)
            valueE = compositeDecoder.decodeStringElement(descriptor2, 4)
            valueF = compositeDecoder.decodeStringElement(descriptor2, 5)
            valueG = compositeDecoder.decodeIntElement(descriptor2, 6)
            valueH = compositeDecoder.decodeIntElement(descriptor2, 7)
            valueI = compositeDecoder.decodeLongElement(descriptor2, 8)
            valueJ = compositeDecoder.decodeLongElement(descriptor2, 9)
            valueK = compositeDecoder.decodeDoubleElement(descriptor2, 10)
            valueL = compositeDecoder.decodeStringElement(descriptor2, 11)
            valueM = compositeDecoder.decodeStringElement(descriptor2, 12)
            valueN = compositeDecoder.decodeStringElement(descriptor2, 13)
            valueO = compositeDecoder.decodeIntElement(descriptor2, 14)
            // 32767 is 2^15 − 1, which sets all 15 bits because every element was read.
            seen = 32767
        } else {
            var reading = true
            while (reading) {
                // decodeElementIndex returns -1 once the structure has no more elements. Any index
                // outside 0..14 throws UnknownFieldException.
                when (val decodeElementIndex = compositeDecoder.decodeElementIndex(descriptor2)) {
                    -1 -> {
                        reading = false
                    }

                    0 -> {
                        valueA = compositeDecoder.decodeStringElement(descriptor2, 0)
                        // Each branch ORs in 1 shl n. For example, reading only elements 0 and 2
                        // leaves seen = 1 or 4 = 5.
                        seen = seen or 1
                    }

                    1 -> {
                        valueB = compositeDecoder.decodeStringElement(descriptor2, 1)
                        seen = seen or 2
                    }

                    2 -> {
                        valueC = compositeDecoder.decodeStringElement(descriptor2, 2)
                        seen = seen or 4
                    }

                    3 -> {
                        valueD = compositeDecoder.decodeStringElement(descriptor2, 3)
                        seen = seen or 8
                    }

                    4 -> {
                        valueE = compositeDecoder.decodeStringElement(descriptor2, 4)
                        seen = seen or 16
                    }

                    5 -> {
                        valueF = compositeDecoder.decodeStringElement(descriptor2, 5)
                        seen = seen or 32
                    }

                    6 -> {
                        valueG = compositeDecoder.decodeIntElement(descriptor2, 6)
                        seen = seen or 64
                    }

                    7 -> {
                        valueH = compositeDecoder.decodeIntElement(descriptor2, 7)
                        seen = seen or 128
                    }

                    8 -> {
                        valueI = compositeDecoder.decodeLongElement(descriptor2, 8)
                        seen = seen or 256
                    }

                    9 -> {
                        valueJ = compositeDecoder.decodeLongElement(descriptor2, 9)
                        seen = seen or 512
                    }

                    10 -> {
                        valueK = compositeDecoder.decodeDoubleElement(descriptor2, 10)
                        seen = seen or 1024
                    }

                    11 -> {
                        valueL = compositeDecoder.decodeStringElement(descriptor2, 11)
                        seen = seen or 2048
                    }

                    12 -> {
                        valueM = compositeDecoder.decodeStringElement(descriptor2, 12)
                        seen = seen or 4096
                    }

                    13 -> {
                        valueN = compositeDecoder.decodeStringElement(descriptor2, 13)
                        seen = seen or 8192
                    }

                    14 -> {
                        valueO = compositeDecoder.decodeIntElement(descriptor2, 14)
                        // Element 14 owns the highest bit, 16384 = 1 shl 14.
                        seen = seen or 16384
                    }

                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        // endStructure must follow the last element read so the decoder can close the structure
        // before ErrorLog2 is built.
        compositeDecoder.endStructure(descriptor2)
        // The mask comes first, then the values in element order a to o, and the last argument is
        // passed as null.
        return ErrorLog2(
            seen,
            valueA,
            valueB,
            valueC,
            valueD,
            valueE,
            valueF,
            valueG,
            valueH,
            valueI,
            valueJ,
            valueK,
            valueL,
            valueM,
            valueN,
            valueO,
            null
        )
    }

    /**
     * Writing each field is left to write$Self, which receives the same descriptor, and
     * beginStructure and endStructure bracket that call.
     */
    override fun serialize(encoder: Encoder, value: ErrorLog2) {
        val descriptors2 = descriptor
        val beginStructure = encoder.beginStructure(descriptors2)
        ErrorLog2.`write$Self`(value, beginStructure, descriptors2)
        beginStructure.endStructure(descriptors2)
    }
}
