/*
 * Reads and writes ReportGroup as a String followed by a list decoded with ArrayListSerializer
 * over ReportSerializer. Decoding collects both values and a mask of which were read, then calls
 * the ReportGroup constructor with them. Encoding delegates to ReportGroup.write$Self between
 * beginStructure and endStructure. Both elements are declared non-optional.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.ReportGroup

class ReportGroupSerializer : GeneratedSerializer<ReportGroup> {
    /**
     * This getter avoids capturing the companion descriptor while it is still null, because
     * instance is built before it.
     */
    override val descriptor: SerialDescriptor
        get() = Companion.descriptor

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            ArrayListSerializer(ReportSerializer),
        )
    }

    override fun deserialize(decoder: Decoder): ReportGroup {
        val dec = decoder.beginStructure(descriptor)
        // bit n is set once element n was read; the constructor reports missing elements
        var seen = 0
        var a_t: String? = null
        // This is typed as a plain List, unlike the other serializers in this package, because the
        // child serializer here is ArrayListSerializer.
        var b_t: List<Any?>? = null
        if (dec.decodeSequentially()) {
            a_t = dec.decodeStringElement(descriptor, 0)
            b_t = dec.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ReportSerializer), null)
            // Mask 3 marks both elements as read by the sequential path.
            seen = 3
        } else {
            var index = dec.decodeElementIndex(descriptor)
            while (index != -1) {
                when (index) {
                    0 -> {
                        a_t = dec.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // Reusing b_t as the previous value hands an already decoded list to a
                        // repeated b element.
                        b_t = dec.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ReportSerializer), b_t)
                        seen = seen or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
                // Indices 0 and 1 set bits 1 and 2. For example, input with only a leaves seen =
                // 1, and b reaches the constructor as null with its bit clear.
                index = dec.decodeElementIndex(descriptor)
            }
        }
        dec.endStructure(descriptor)
        return ReportGroup(seen, a_t, b_t, null)
    }

    override fun serialize(encoder: Encoder, value: ReportGroup) {
        val enc = encoder.beginStructure(descriptor)
        ReportGroup.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }

    companion object {
        val instance = ReportGroupSerializer()
        /**
         * Both elements are added with isOptional false, matching a constructor that must receive
         * a and b.
         */
        val descriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.o4", instance, 2).apply {
            addElement("a", false)
            addElement("b", false)
        }
    }
}
