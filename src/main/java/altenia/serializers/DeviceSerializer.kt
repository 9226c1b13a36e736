/*
 * Converts Device request objects to and from a kotlinx.serialization format through eighteen
 * named elements. devExt is a nullable nested object and the only element marked optional. The
 * descriptor fixes each element's name and index, childSerializers gives the serializer for each
 * index, and deserialize uses the same indices to put each value into a local. Decoding records
 * the indices it has seen in an integer bit mask, which goes to the Device constructor along with
 * the values. Encoding opens a structure on the descriptor and passes the writing to
 * Device.write$Self.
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

import tech.jalvalor.altenia.core.data.network.model.request.Device
import tech.jalvalor.altenia.core.data.network.model.request.DeviceExtensions
import tech.jalvalor.altenia.core.data.network.model.request.Geo

@OptIn(InternalSerializationApi::class)
class DeviceSerializer : GeneratedSerializer<Device> {
    /**
     * The count 18 must equal the number of addElement calls. Passing this lets the descriptor
     * take element descriptors from childSerializers, so both lists must keep the same order.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.altenia.core.data.network.model.request.Device", this, 18).apply {
            addElement("geo", false)
            addElement("dT", false)
            addElement("mk", false)
            addElement("mod", false)
            addElement("osv", false)
            addElement("hwv", false)
            addElement("h", false)
            addElement("w", false)
            addElement("ppi", false)
            addElement("pxr", false)
            addElement("ln", false)
            addElement("car", false)
            addElement("mcc", false)
            addElement("cT", false)
            addElement("ifa", false)
            addElement("dIdS", false)
            addElement("dIdM", false)
            addElement("devExt", true)
        }
        

    /**
     * Entry n must serialize element n of the descriptor. For example, entry 9 (pxr) is the Float
     * serializer and entry 17 (devExt) is the nullable DeviceExtensions serializer, which matches
     * its optional flag.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        GeoSerializer.instance,
        Int.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        Int.serializer(),
        Int.serializer(),
        Int.serializer(),
        Float.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        Int.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        DeviceExtensionsSerializer.instance.nullable,
    )

    companion object {
        // One shared serializer. deserialize keeps its values in locals, so reusing this instance
        // carries nothing from one call to the next.
        val instance : KSerializer<Device> = DeviceSerializer()
    }

    /**
     * An element missing from the input leaves its local at null, 0 or 0.0F. Only the mask can
     * tell that apart from a decoded zero.
     */
    override fun deserialize(decoder: Decoder): Device {
        val decoder_ = decoder.beginStructure(descriptor)
        var tmp0: Geo? = null
        var tmp1: Int = 0
        var tmp2: String? = null
        var tmp3: String? = null
        var tmp4: String? = null
        var tmp5: String? = null
        var tmp6: Int = 0
        var tmp7: Int = 0
        var tmp8: Int = 0
        var tmp9: Float = 0.0F
        var tmp10: String? = null
        var tmp11: String? = null
        var tmp12: String? = null
        var tmp13: Int = 0
        var tmp14: String? = null
        var tmp15: String? = null
        var tmp16: String? = null
        // bit mask of the elements that were read
        var tmp17 = 0
        // The mask is held in tmp17, so element 17 (devExt) lives in tmp18. From there on the
        // local names are one off from the element indices.
        var tmp18: DeviceExtensions? = null
        // decodeSequentially is true only for formats that promise every element in index order.
        // In that case this branch reads indices 0 to 17 directly and never asks for an index.
        if (decoder_.decodeSequentially()) {
            tmp0 = decoder_.decodeSerializableElement(descriptor, 0, GeoSerializer.instance, null)
            tmp1 = decoder_.decodeIntElement(descriptor, 1)
            tmp2 = decoder_.decodeStringElement(descriptor, 2)
            tmp3 = decoder_.decodeStringElement(descriptor, 3)
            tmp4 = decoder_.decodeStringElement(descriptor, 4)
            tmp5 = decoder_.decodeStringElement(descriptor, 5)
            tmp6 = decoder_.decodeIntElement(descriptor, 6)
            tmp7 = decoder_.decodeIntElement(descriptor, 7)
            tmp8 = decoder_.decodeIntElement(descriptor, 8)
            tmp9 = decoder_.decodeFloatElement(descriptor, 9)
            tmp10 = decoder_.decodeStringElement(descriptor, 10)
            tmp11 = decoder_.decodeStringElement(descriptor, 11)
            tmp12 = decoder_.decodeStringElement(descriptor, 12)
            tmp13 = decoder_.decodeIntElement(descriptor, 13)
            tmp14 = decoder_.decodeStringElement(descriptor, 14)
            tmp15 = decoder_.decodeStringElement(descriptor, 15)
            tmp16 = decoder_.decodeStringElement(descriptor, 16)
            tmp18 = decoder_.decodeNullableSerializableElement(descriptor, 17, DeviceExtensionsSerializer.instance,null)
            // All 18 elements were read, so bits 0 through 17 are set: 2^18 - 1 = 262143, or
            // 0x3FFFF.
            tmp17 = 262143
        } else {
            // Otherwise the decoder reports element indices in whatever order the input holds
            // them, until DECODE_DONE. A repeated element overwrites the earlier value and sets
            // the same bit again.
            loop@ while (true) {
                // Any index other than DECODE_DONE or 0 to 17 reaches the else branch, which
                // throws UnknownFieldException, so no Device is built.
                when (val i = decoder_.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        // The value read so far goes in as the previous value, which the format
                        // may use if geo appears more than once.
                        tmp0 = decoder_.decodeSerializableElement(descriptor, 0, GeoSerializer.instance,tmp0)
                        tmp17 = tmp17 or 0x1
                    }
                    1 -> {
                        tmp1 = decoder_.decodeIntElement(descriptor, 1)
                        // Bit n of the mask stands for element n, so element 1 sets 0x2, which is
                        // 1 shl 1.
                        tmp17 = tmp17 or 0x2
                    }
                    2 -> {
                        tmp2 = decoder_.decodeStringElement(descriptor, 2)
                        tmp17 = tmp17 or 0x4
                    }
                    3 -> {
                        tmp3 = decoder_.decodeStringElement(descriptor, 3)
                        tmp17 = tmp17 or 0x8
                    }
                    4 -> {
                        tmp4 = decoder_.decodeStringElement(descriptor, 4)
                        tmp17 = tmp17 or 0x10
                    }
                    5 -> {
                        tmp5 = decoder_.decodeStringElement(descriptor, 5)
                        tmp17 = tmp17 or 0x20
                    }
                    6 -> {
                        tmp6 = decoder_.decodeIntElement(descriptor, 6)
                        tmp17 = tmp17 or 0x40
                    }
                    7 -> {
                        tmp7 = decoder_.decodeIntElement(descriptor, 7)
                        tmp17 = tmp17 or 0x80
                    }
                    8 -> {
                        tmp8 = decoder_.decodeIntElement(descriptor, 8)
                        tmp17 = tmp17 or 0x100
                    }
                    9 -> {
                        tmp9 = decoder_.decodeFloatElement(descriptor, 9)
                        tmp17 = tmp17 or 0x200
                    }
                    10 -> {
                        tmp10 = decoder_.decodeStringElement(descriptor, 10)
                        tmp17 = tmp17 or 0x400
                    }
                    11 -> {
                        tmp11 = decoder_.decodeStringElement(descriptor, 11)
                        tmp17 = tmp17 or 0x800
                    }
                    12 -> {
                        tmp12 = decoder_.decodeStringElement(descriptor, 12)
                        tmp17 = tmp17 or 0x1000
                    }
                    13 -> {
                        tmp13 = decoder_.decodeIntElement(descriptor, 13)
                        tmp17 = tmp17 or 0x2000
                    }
                    14 -> {
                        tmp14 = decoder_.decodeStringElement(descriptor, 14)
                        tmp17 = tmp17 or 0x4000
                    }
                    15 -> {
                        tmp15 = decoder_.decodeStringElement(descriptor, 15)
                        tmp17 = tmp17 or 0x8000
                    }
                    16 -> {
                        tmp16 = decoder_.decodeStringElement(descriptor, 16)
                        tmp17 = tmp17 or 0x10000
                    }
                    17 -> {
                        tmp18 = decoder_.decodeNullableSerializableElement(descriptor, 17, DeviceExtensionsSerializer.instance,tmp18)
                        // Element 17 sets 0x20000, which is 1 shl 17 and the highest bit used. A
                        // devExt read as null still sets this bit.
                        tmp17 = tmp17 or 0x20000
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        decoder_.endStructure(descriptor)
        // The arguments are the mask, elements 0 to 16, devExt from tmp18, then null for the last
        // parameter. Changing this order would put values into the wrong properties.
        return Device(tmp17, tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, tmp8, tmp9, tmp10, tmp11, tmp12, tmp13, tmp14, tmp15, tmp16, tmp18, null)
    }

    /**
     * Wraps Device.write$Self in beginStructure and endStructure on the same descriptor, so output
     * uses the element names and indices that deserialize expects.
     */
    override fun serialize(encoder: Encoder, value: Device) {
        val encoder_ = encoder.beginStructure(descriptor)
        Device.`write$Self`(value,encoder_,descriptor)
        encoder_.endStructure(descriptor)
    }

}
