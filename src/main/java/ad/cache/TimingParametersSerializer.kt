/*
 * Serializes d4 as four optional Long elements named "a" to "d". Writing is delegated to
 * d4.`write$Self` between opening and closing the structure. Reading decodes each element into a
 * local that starts at 0, and tracks which elements arrived in a four-bit mask. It then passes the
 * mask, the four values and a trailing null to the d4 constructor.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.d4

internal object TimingParametersSerializer : GeneratedSerializer<d4> {

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d4", this, 4).apply {
            val isOptional = true
            addElement("a", isOptional)
            addElement("b", isOptional)
            addElement("c", isOptional)
            addElement("d", isOptional)
        }

    override fun serialize(encoder: Encoder, value: d4) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        // `write$Self` chooses what each element emits; this method only opens and closes the
        // structure around it.
        d4.`write$Self`(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): d4 {
        val serialDesc = descriptor
        // Zero is kept for any element absent from the input; the mask, not the value, shows which
        // were read.
        var elementA: Long = 0L
        var elementB: Long = 0L
        var elementC: Long = 0L
        var elementD: Long = 0L

        var flags = 0
        val compositeDecoder = decoder.beginStructure(serialDesc)
        var condition = true
        if (compositeDecoder.decodeSequentially()) {
            elementA = compositeDecoder.decodeLongElement(serialDesc, 0)
            elementB = compositeDecoder.decodeLongElement(serialDesc, 1)
            elementC = compositeDecoder.decodeLongElement(serialDesc, 2)
            elementD = compositeDecoder.decodeLongElement(serialDesc, 3)
            // 15 is binary 1111, marking all four elements present in sequential mode.
            flags = 15
        } else {
            while (condition) {
                // -1 ends the loop, and any index above 3 is rejected as unknown.
                when (val index = compositeDecoder.decodeElementIndex(serialDesc)) {
                    -1 -> condition = false
                    0 -> {
                        elementA = compositeDecoder.decodeLongElement(serialDesc, 0)
                        flags = flags or 1
                    }

                    1 -> {
                        elementB = compositeDecoder.decodeLongElement(serialDesc, 1)
                        flags = flags or 2
                    }

                    2 -> {
                        elementC = compositeDecoder.decodeLongElement(serialDesc, 2)
                        // Each element sets its own bit (a=1, b=2, c=4, d=8), so input holding
                        // only "b" and "d" gives flags 10.
                        flags = flags or 4
                    }

                    3 -> {
                        elementD = compositeDecoder.decodeLongElement(serialDesc, 3)
                        flags = flags or 8
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(serialDesc)
        return d4(flags, elementA, elementB, elementC, elementD, null)
    }

    /**
     * The order must match descriptor indices 0 to 3; unlike the GamParameters elements, these are
     * non-null Longs.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(Long.serializer(), Long.serializer(), Long.serializer(), Long.serializer())
}
