/*
 * Converts Geo objects, made of a String element cn and an Int element off, to and from a
 * kotlinx.serialization format. DeviceSerializer uses it for the geo element. Decoding collects
 * both values and a two-bit mask of which ones were present, then passes all of them to the Geo
 * constructor. Encoding passes the writing to Geo.write$Self inside one structure.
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

import tech.jalvalor.altenia.core.data.network.model.request.Geo

@OptIn(InternalSerializationApi::class)
class GeoSerializer : GeneratedSerializer<Geo> {
    /**
     * Two required elements, in the same order as childSerializers.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.altenia.core.data.network.model.request.Geo", this, 2).apply {
            addElement("cn", false)
            addElement("off", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Int.serializer(),
    )

    companion object {
        val instance : KSerializer<Geo> = GeoSerializer()
    }

    override fun deserialize(decoder: Decoder): Geo {
        val decoder_ = decoder.beginStructure(descriptor)
        var tmp0: String? = null
        var tmp1: Int = 0
        // bit mask of the elements that were read
        var tmp2 = 0
        if (decoder_.decodeSequentially()) {
            tmp0 = decoder_.decodeStringElement(descriptor, 0)
            tmp1 = decoder_.decodeIntElement(descriptor, 1)
            // Reading both elements in order sets bits 0 and 1, so the mask is 3.
            tmp2 = 3
        } else {
            loop@ while (true) {
                when (val i = decoder_.decodeElementIndex(descriptor)) {
                    // Input holding only off gives a mask of 0x2 and leaves cn null. Input holding
                    // only cn leaves off at 0 with bit 1 clear.
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        tmp0 = decoder_.decodeStringElement(descriptor, 0)
                        tmp2 = tmp2 or 0x1
                    }

                    1 -> {
                        tmp1 = decoder_.decodeIntElement(descriptor, 1)
                        tmp2 = tmp2 or 0x2
                    }

                    else -> throw UnknownFieldException(i)
                }
            }
        }
        decoder_.endStructure(descriptor)
        // The mask comes first, then cn and off, then null for the last parameter.
        return Geo(tmp2, tmp0, tmp1, null)
    }

    override fun serialize(encoder: Encoder, value: Geo) {
        val encoder_ = encoder.beginStructure(descriptor)
        Geo.`write$Self`(value,encoder_,descriptor)
        encoder_.endStructure(descriptor)
    }

}
