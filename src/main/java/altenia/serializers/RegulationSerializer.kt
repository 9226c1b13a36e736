/*
 * Converts Regulation objects to and from a kotlinx.serialization format through four required
 * elements: cop and gdpr as Int, gpp and usP as String. Decoding reads each element by index and
 * builds a bit mask of the indices present, then passes the mask and values to the Regulation
 * constructor. Encoding wraps Regulation.write$Self in one structure on the descriptor.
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

import tech.jalvalor.altenia.core.data.network.model.request.Regulation

@OptIn(InternalSerializationApi::class)
class RegulationSerializer : GeneratedSerializer<Regulation> {
    /**
     * The count 4 and the order of the addElement calls must agree with childSerializers index by
     * index: two Int serializers first, then two String serializers.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.altenia.core.data.network.model.request.Regulation", this, 4).apply {
            addElement("cop", false)
            addElement("gdpr", false)
            addElement("gpp", false)
            addElement("usP", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        Int.serializer(),
        Int.serializer(),
        String.serializer(),
        String.serializer(),
    )

    companion object {
        val instance : KSerializer<Regulation> = RegulationSerializer()
    }

    override fun deserialize(decoder: Decoder): Regulation {
        val decoder_ = decoder.beginStructure(descriptor)
        var tmp0: Int = 0
        var tmp1: Int = 0
        var tmp2: String? = null
        var tmp3: String? = null
        // bit mask of the elements that were read
        var tmp4: Int
        // Sequential formats supply all four elements in order, so the mask is 15.
        if (decoder_.decodeSequentially()) {
            tmp0 = decoder_.decodeIntElement(descriptor, 0)
            tmp1 = decoder_.decodeIntElement(descriptor, 1)
            tmp2 = decoder_.decodeStringElement(descriptor, 2)
            tmp3 = decoder_.decodeStringElement(descriptor, 3)
            tmp4 = 15
        } else {
            // The mask is built in tmp4_ and copied to tmp4 after DECODE_DONE, so tmp4 is set once
            // on each branch.
            var tmp4_ = 0
            loop@ while (true) {
                when (val i = decoder_.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        tmp0 = decoder_.decodeIntElement(descriptor, 0)
                        tmp4_ = tmp4_ or 0x1
                    }

                    1 -> {
                        tmp1 = decoder_.decodeIntElement(descriptor, 1)
                        // Bits follow indices, so gdpr sets 0x2. If only gdpr and usP appear, the
                        // mask is 0x2 or 0x8 = 10, cop stays 0 and gpp stays null.
                        tmp4_ = tmp4_ or 0x2
                    }

                    2 -> {
                        tmp2 = decoder_.decodeStringElement(descriptor, 2)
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
        // The mask comes first and null fills the last parameter. A missing cop or gdpr reaches
        // the constructor as 0 with its bit clear.
        return Regulation(tmp4, tmp0, tmp1, tmp2, tmp3, null)
    }

    override fun serialize(encoder: Encoder, value: Regulation) {
        val encoder_ = encoder.beginStructure(descriptor)
        Regulation.`write$Self`(value,encoder_,descriptor)
        encoder_.endStructure(descriptor)
    }

}
