/*
 * Converts Impression objects to and from a kotlinx.serialization format through five elements.
 * id, tagId and sdkV are strings, bF is a Double, and bn is a nullable Banner handled by
 * BannerSerializer.instance. Decoding fills locals by index and builds a bit mask of the indices
 * seen, then passes both to the Impression constructor. Encoding wraps Impression.write$Self in
 * one structure on the descriptor.
 */
package altenia.serializers

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

import tech.jalvalor.altenia.core.data.network.model.request.Banner
import tech.jalvalor.altenia.core.data.network.model.request.Impression

@OptIn(InternalSerializationApi::class)
class ImpressionSerializer : GeneratedSerializer<Impression> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.altenia.core.data.network.model.request.Impression", this, 5).apply {
            addElement("id", false)
            // bn is the only element flagged optional, and childSerializers gives it a nullable
            // serializer to match.
            addElement("bn", true)
            addElement("tagId", false)
            addElement("bF", false)
            addElement("sdkV", false)
        }

    /**
     * This array must follow the addElement order, so entry 3 is the Double serializer for bF and
     * entry 1 the nullable Banner serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        BannerSerializer.instance.nullable,
        String.serializer(),
        Double.serializer(),
        String.serializer(),
    )

    companion object {
        val instance : KSerializer<Impression> = ImpressionSerializer()
    }

    override fun deserialize(decoder: Decoder): Impression {
        val decoder_ = decoder.beginStructure(descriptor)
        var tmp0: String? = null
        var tmp1: Banner? = null
        var tmp2: String? = null
        var tmp3: Double = 0.0
        var tmp4: String? = null
        // bit mask of the elements that were read
        var tmp5 = 0
        if (decoder_.decodeSequentially()) {
            tmp0 = decoder_.decodeStringElement(descriptor, 0)
            // bn is read with the nullable call, so an explicit null in the input is accepted. No
            // value has been read yet, so the previous value is null.
            tmp1 = decoder_.decodeNullableSerializableElement(descriptor, 1,BannerSerializer.instance, null)
            tmp2 = decoder_.decodeStringElement(descriptor, 2)
            tmp3 = decoder_.decodeDoubleElement(descriptor, 3)
            tmp4 = decoder_.decodeStringElement(descriptor, 4)
            // Reading five elements in order sets bits 0 to 4, giving 31, or 0x1F.
            tmp5 = 31
        } else {
            loop@ while (true) {
                when (val i = decoder_.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        tmp0 = decoder_.decodeStringElement(descriptor, 0)
                        tmp5 = tmp5 or 0x1
                    }

                    1 -> {
                        // Passing tmp1 gives the format the Banner read so far if bn appears
                        // again. A bn decoded as null still sets bit 0x2.
                        tmp1 = decoder_.decodeNullableSerializableElement(descriptor, 1, BannerSerializer.instance,tmp1)
                        tmp5 = tmp5 or 0x2
                    }

                    2 -> {
                        tmp2 = decoder_.decodeStringElement(descriptor, 2)
                        tmp5 = tmp5 or 0x4
                    }

                    3 -> {
                        // If bF is missing from the input, tmp3 stays 0.0 and bit 0x8 stays clear.
                        // The mask is the only way to tell that apart from a decoded 0.0.
                        tmp3 = decoder_.decodeDoubleElement(descriptor, 3)
                        tmp5 = tmp5 or 0x8
                    }

                    4 -> {
                        tmp4 = decoder_.decodeStringElement(descriptor, 4)
                        tmp5 = tmp5 or 0x10
                    }

                    else -> throw UnknownFieldException(i)
                }
            }
        }
        decoder_.endStructure(descriptor)
        // The mask comes first, then the five values in element order, then null for the last
        // parameter.
        return Impression(tmp5, tmp0, tmp1, tmp2, tmp3, tmp4, null)
    }

    override fun serialize(encoder: Encoder, value: Impression) {
        val encoder_ = encoder.beginStructure(descriptor)
        Impression.`write$Self`(value,encoder_,descriptor)
        encoder_.endStructure(descriptor)
    }

}
