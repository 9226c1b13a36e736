/*
 * Reads and writes AdConfig with kotlinx.serialization as eight optional elements named a through
 * h. Serializing delegates to AdConfig.write$Self inside a structure. Deserializing reads all
 * eight in fixed order when the decoder supports sequential decoding, or otherwise loops over
 * element indices. Each index it reads sets one bit in a mask, and the mask goes to the AdConfig
 * constructor with the values. The descriptor, the decode branches and childSerializers all use
 * the same index order 0 to 7, so they must be changed together.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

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
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.TimingParameters
import tech.jalvalor.core_sdk.core.Timestamps

object AdConfigSerializer : GeneratedSerializer<AdConfig> {
    /**
     * Element order here fixes the indices 0 to 7 used by deserialize and childSerializers.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d6", this, 8).let { serialDesc ->
            serialDesc.addElement("a", isOptional = true)
            serialDesc.addElement("b", isOptional = true)
            serialDesc.addElement("c", isOptional = true)
            serialDesc.addElement("d", isOptional = true)
            serialDesc.addElement("e", isOptional = true)
            serialDesc.addElement("f", isOptional = true)
            serialDesc.addElement("g", isOptional = true)
            serialDesc.addElement("h", isOptional = true)
            serialDesc
        }

    /**
     * write$Self decides which elements are written between beginStructure and endStructure.
     */
    override fun serialize(encoder: Encoder, value: AdConfig) {
        val compositeOutput = encoder.beginStructure(descriptor)
        AdConfig.`write$Self`(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdConfig {
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit mask of the elements that were present, used for the defaults
        var seen = 0
        // Elements that are never read keep these initial values when passed to the constructor.
        var _a: String? = null
        var _b: TimingParameters? = null
        var _c: TimingParameters? = null
        var _d: Timestamps? = null
        var _e: Timestamps? = null
        var _f: Double = 0.0
        var _g: Long = 0
        var _h: Boolean = false
        // The sequential path applies only when the decoder promises every element in order, so
        // each one is read by fixed index with no index loop.
        if (compositeDecoder.decodeSequentially()) {
            _a = compositeDecoder.decodeStringElement(descriptor, 0)
            _b = compositeDecoder.decodeSerializableElement(descriptor, 1, TimingParametersSerializer, null)
            _c = compositeDecoder.decodeSerializableElement(descriptor, 2, TimingParametersSerializer, null)
            _d = compositeDecoder.decodeSerializableElement(descriptor, 3, TimestampsSerializer, null)
            _e = compositeDecoder.decodeSerializableElement(descriptor, 4, TimestampsSerializer, null)
            _f = compositeDecoder.decodeDoubleElement(descriptor, 5)
            _g = compositeDecoder.decodeLongElement(descriptor, 6)
            _h = compositeDecoder.decodeBooleanElement(descriptor, 7)
            // 255 is 0xFF, bits 0 to 7 all set, one for each of the eight elements.
            seen = 255
        } else {
            var done = false
            while (!done) {
                // Elements may arrive in any order or be missing, and each sets bit 1 shl index;
                // reading only a and g gives 1 or 0x40 = 0x41. Any index outside 0 to 7 throws
                // UnknownFieldException.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> done = true
                    0 -> {
                        _a = compositeDecoder.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // The value decoded so far is passed as the previous value, so a repeated
                        // element is decoded with the earlier result available.
                        _b = compositeDecoder.decodeSerializableElement(descriptor, 1, TimingParametersSerializer, _b)
                        seen = seen or 2
                    }
                    2 -> {
                        _c = compositeDecoder.decodeSerializableElement(descriptor, 2, TimingParametersSerializer, _c)
                        seen = seen or 4
                    }
                    3 -> {
                        _d = compositeDecoder.decodeSerializableElement(descriptor, 3, TimestampsSerializer, _d)
                        seen = seen or 8
                    }
                    4 -> {
                        _e = compositeDecoder.decodeSerializableElement(descriptor, 4, TimestampsSerializer, _e)
                        seen = seen or 0x10
                    }
                    5 -> {
                        _f = compositeDecoder.decodeDoubleElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        _g = compositeDecoder.decodeLongElement(descriptor, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        _h = compositeDecoder.decodeBooleanElement(descriptor, 7)
                        seen = seen or 0x80
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure must follow the last element read, on both paths.
        compositeDecoder.endStructure(descriptor)
        // The mask comes first, followed by the values in descriptor order.
        return AdConfig(seen, _a, _b, _c, _d, _e, _f, _g, _h, null)
    }

    /**
     * Must list serializers in the same index order as the descriptor and the decode calls.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            String.serializer(),
            TimingParametersSerializer,
            TimingParametersSerializer,
            TimestampsSerializer,
            TimestampsSerializer,
            Double.serializer(),
            Long.serializer(),
            Boolean.serializer())
    }
}
