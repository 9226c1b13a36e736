/*
 * Converts FailureCallback to and from a structured kotlinx.serialization format with eight
 * optional elements, indexed 0 to 7. Writing hands the fields to FailureCallback's write$Self
 * between beginStructure and endStructure. Reading gathers each element into a local, records
 * which elements arrived in a bit mask, and passes the mask and values to the FailureCallback
 * constructor. Element 6 is read as a list through CopyOnWriteListSerializer wrapping
 * AdConfigSerializer, and elements 2 and 3 share TimestampsSerializer.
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
import tech.jalvalor.core_sdk.core.FailureCallback
import tech.jalvalor.core_sdk.core.TimingParameters
import tech.jalvalor.core_sdk.core.Timestamps

internal object CoreConfigSerializer2 : GeneratedSerializer<FailureCallback> {
    /**
     * Each element is added with the optional flag set, so input that leaves any of them out still
     * decodes. The order of the addElement calls fixes the indices used in deserialize and
     * childSerializers.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d3", this, 8).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
            addElement("e", true)
            addElement("f", true)
            addElement("g", true)
            addElement("h", true)
        }

    override fun serialize(encoder: Encoder, value: FailureCallback) {
        val composite = encoder.beginStructure(descriptor)
        FailureCallback.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FailureCallback {
        val composite = decoder.beginStructure(descriptor)
        // Bit n is set once element n is read, so 0x1 marks element 0 and 0x80 marks element 7; a
        // mask of 0x5 means only elements 0 and 2 were present.
        var mask = 0

        // These start at null, 0.0, 0 and false, and are passed on unchanged for any element the
        // input omits.
        var str: String? = null
        var timing: TimingParameters? = null
        var error: Timestamps? = null
        var reporting: Timestamps? = null
        var ratio = 0.0
        var delay = 0L
        var units: AdItemList? = null
        var impression = false

        // A format that returns true here supplies every element in index order, so all eight are
        // read directly and no index loop is needed.
        if (composite.decodeSequentially()) {
            str = composite.decodeStringElement(descriptor, 0)
            timing = composite.decodeSerializableElement(descriptor, 1, TimingParametersSerializer, null) as TimingParameters?
            error = composite.decodeSerializableElement(descriptor, 2, TimestampsSerializer, null) as Timestamps?
            reporting = composite.decodeSerializableElement(descriptor, 3, TimestampsSerializer, null) as Timestamps?
            ratio = composite.decodeDoubleElement(descriptor, 4)
            delay = composite.decodeLongElement(descriptor, 5)
            units = composite.decodeSerializableElement(descriptor, 6, CopyOnWriteListSerializer(AdConfigSerializer), null) as AdItemList?
            impression = composite.decodeBooleanElement(descriptor, 7)
            // All eight bits are set, since this path reads every element.
            mask = 0xFF
        } else {
            var looping = true
            while (looping) {
                // Indices may arrive in any order until DECODE_DONE; an index outside 0 to 7 ends
                // decoding with UnknownFieldException.
                when (val idx = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> looping = false
                    0 -> {
                        str = composite.decodeStringElement(descriptor, 0)
                        mask = mask or 0x1
                    }
                    1 -> {
                        // The value already read is passed as the previous value, so a repeated
                        // element is decoded with it at hand instead of starting from null.
                        timing = composite.decodeSerializableElement(descriptor, 1, TimingParametersSerializer, timing) as TimingParameters?
                        mask = mask or 0x2
                    }
                    2 -> {
                        error = composite.decodeSerializableElement(descriptor, 2, TimestampsSerializer, error) as Timestamps?
                        mask = mask or 0x4
                    }
                    3 -> {
                        reporting = composite.decodeSerializableElement(descriptor, 3, TimestampsSerializer, reporting) as Timestamps?
                        mask = mask or 0x8
                    }
                    4 -> {
                        ratio = composite.decodeDoubleElement(descriptor, 4)
                        mask = mask or 0x10
                    }
                    5 -> {
                        delay = composite.decodeLongElement(descriptor, 5)
                        mask = mask or 0x20
                    }
                    6 -> {
                        units = composite.decodeSerializableElement(
                            descriptor,
                            6,
                            CopyOnWriteListSerializer(AdConfigSerializer),
                            units
                        ) as AdItemList?
                        mask = mask or 0x40
                    }
                    7 -> {
                        impression = composite.decodeBooleanElement(descriptor, 7)
                        mask = mask or 0x80
                    }
                    else -> throw UnknownFieldException(idx)
                }
            }
        }

        // endStructure follows the last read so the decoder can close the structure before the
        // object is built.
        composite.endStructure(descriptor)
        return FailureCallback(mask, str, timing, error, reporting, ratio, delay, units, impression, null)
    }

    /**
     * Entries follow element indices 0 to 7 and must stay aligned with the descriptor if an
     * element is added or moved.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            kotlinx.serialization.internal.StringSerializer,
            TimingParametersSerializer,
            TimestampsSerializer,
            TimestampsSerializer,
            kotlinx.serialization.internal.DoubleSerializer,
            kotlinx.serialization.internal.LongSerializer,
            CopyOnWriteListSerializer(AdConfigSerializer),
            kotlinx.serialization.internal.BooleanSerializer
        )
}
