/*
 * Converts SimpleInfo to and from kotlinx.serialization with three optional elements: a string at
 * index 0 and two ints at indices 1 and 2. Writing delegates to SimpleInfo's write$Self. Reading
 * collects the elements, records which ones arrived in a bit mask, and passes the mask with the
 * values to the SimpleInfo constructor.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.SimpleInfo

internal object SimpleInfoSerializer : GeneratedSerializer<SimpleInfo> {

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h2", this, 3).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
        }

    override fun serialize(encoder: Encoder, value: SimpleInfo) {
        val output = encoder.beginStructure(descriptor)
        SimpleInfo.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SimpleInfo {
        val input = decoder.beginStructure(descriptor)
        // Bit n marks element n, so 0x06 means both ints arrived but the string did not.
        var bitMask = 0

        var appId: String? = null
        var appIdx = 0
        // Omitted elements reach the constructor as null for the string and 0 for the ints.
        var originIdx = 0

        // The sequential path reads all three elements in order, which is why the mask is set to
        // the full 0x07.
        if (input.decodeSequentially()) {
            appId = input.decodeStringElement(descriptor, 0)
            appIdx = input.decodeIntElement(descriptor, 1)
            originIdx = input.decodeIntElement(descriptor, 2)
            bitMask = 0x07
        } else {
            var loop = true
            while (loop) {
                // Elements arrive in any order until DECODE_DONE; any index above 2 throws
                // UnknownFieldException.
                when (val idx = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> loop = false
                    0 -> {
                        appId = input.decodeStringElement(descriptor, 0)
                        bitMask = bitMask or 0x01
                    }
                    1 -> {
                        appIdx = input.decodeIntElement(descriptor, 1)
                        bitMask = bitMask or 0x02
                    }
                    2 -> {
                        originIdx = input.decodeIntElement(descriptor, 2)
                        bitMask = bitMask or 0x04
                    }
                    else -> throw UnknownFieldException(idx)
                }
            }
        }

        input.endStructure(descriptor)
        return SimpleInfo(bitMask, appId, appIdx, originIdx, null)
    }

    /**
     * The order follows the element indices and must match the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            kotlinx.serialization.internal.StringSerializer,
            kotlinx.serialization.internal.IntSerializer,
            kotlinx.serialization.internal.IntSerializer
        )
}
