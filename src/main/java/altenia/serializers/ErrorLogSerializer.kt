/*
 * Converts ErrorLog objects to and from a kotlinx.serialization format through four required
 * String elements: bidId, appId, errMsg and dpName. Decoding reads each element by index into a
 * local and builds a bit mask of the indices seen; the mask goes to the ErrorLog constructor ahead
 * of the values. Encoding wraps ErrorLog.write$Self in one structure on the descriptor.
 */
package altenia.serializers

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

import tech.jalvalor.altenia.core.data.network.model.request.ErrorLog

@OptIn(InternalSerializationApi::class)
class ErrorLogSerializer : GeneratedSerializer<ErrorLog> {
    /**
     * The count 4 and the order of the addElement calls must match childSerializers, because the
     * descriptor takes element descriptors from that array by index.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.altenia.core.data.network.model.request.ErrorLog", this, 4).apply {
            addElement("bidId", false)
            addElement("appId", false)
            addElement("errMsg", false)
            addElement("dpName", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
    )

    companion object {
        val instance : KSerializer<ErrorLog> = ErrorLogSerializer()
    }

    override fun deserialize(decoder: Decoder): ErrorLog {
        val decoder_ = decoder.beginStructure(descriptor)
        var tmp0: String? = null
        var tmp1: String? = null
        var tmp2: String? = null
        var tmp3: String? = null
        // bit mask of the elements that were read
        var tmp4: Int
        // In sequential mode all four strings arrive in index order, so the mask is set to 15
        // (binary 1111), one bit per element.
        if (decoder_.decodeSequentially()) {
            tmp0 = decoder_.decodeStringElement(descriptor, 0)
            tmp1 = decoder_.decodeStringElement(descriptor, 1)
            tmp2 = decoder_.decodeStringElement(descriptor, 2)
            tmp3 = decoder_.decodeStringElement(descriptor, 3)
            tmp4 = 15
        } else {
            // The loop builds the mask in tmp4_ and copies it to tmp4 after DECODE_DONE, so tmp4
            // is assigned exactly once on each path.
            var tmp4_ = 0
            loop@ while (true) {
                when (val i = decoder_.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        tmp0 = decoder_.decodeStringElement(descriptor, 0)
                        tmp4_ = tmp4_ or 0x1
                    }

                    1 -> {
                        tmp1 = decoder_.decodeStringElement(descriptor, 1)
                        tmp4_ = tmp4_ or 0x2
                    }

                    2 -> {
                        tmp2 = decoder_.decodeStringElement(descriptor, 2)
                        // If only bidId and errMsg are present, the mask ends as 0x1 or 0x4 = 5,
                        // and appId and dpName stay null.
                        tmp4_ = tmp4_ or 0x4
                    }

                    3 -> {
                        tmp3 = decoder_.decodeStringElement(descriptor, 3)
                        tmp4_ = tmp4_ or 0x8
                    }

                    else -> throw UnknownFieldException(i)
                }
            }
            tmp4 = tmp4_
        }
        decoder_.endStructure(descriptor)
        // The mask comes first and null fills the last parameter. An element missing from the
        // input reaches the constructor as null, with its bit clear.
        return ErrorLog(tmp4, tmp0, tmp1, tmp2, tmp3, null)
    }

    override fun serialize(encoder: Encoder, value: ErrorLog) {
        val encoder_ = encoder.beginStructure(descriptor)
        ErrorLog.`write$Self`(value,encoder_,descriptor)
        encoder_.endStructure(descriptor)
    }

}
