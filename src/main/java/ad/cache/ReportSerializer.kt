/*
 * Converts ReportPayload values to and from kotlinx.serialization formats using a descriptor of 13
 * string elements named "a" through "m". deserialize collects the values into a list indexed by
 * element, records which ones arrived in a bitmask, and passes both to ReportPayload's
 * constructor. serialize hands field writing to write$Self.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.ReportPayload

@OptIn(InternalSerializationApi::class)
object ReportSerializer : GeneratedSerializer<ReportPayload> {

    /**
     * The false flag marks every element as required rather than optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.o5", this, 13).apply {
        addElement("a", false)
        addElement("b", false)
        addElement("c", false)
        addElement("d", false)
        addElement("e", false)
        addElement("f", false)
        addElement("g", false)
        addElement("h", false)
        addElement("i", false)
        addElement("j", false)
        addElement("k", false)
        addElement("l", false)
        addElement("m", false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return Array<KSerializer<*>>(13) { String.serializer() }
    }

    override fun deserialize(decoder: Decoder): ReportPayload {
        val descr = descriptor
        val reader = decoder.beginStructure(descr)
        // Each slot stays null for any element the input did not contain.
        val values = MutableList<String?>(13) { null }
        // bit n is set once element n has been read
        var seen = 0
        if (reader.decodeSequentially()) {
            for (idx in 0..12) {
                values[idx] = reader.decodeStringElement(descr, idx)
            }
            // 8191 is 2^13 − 1, one bit for each of the 13 elements.
            seen = 8191
        } else {
            loop@ while (true) {
                val idx = reader.decodeElementIndex(descr)
                if (idx == -1) break@loop
                if (idx in 0..12) {
                    values[idx] = reader.decodeStringElement(descr, idx)
                    // For example, reading elements 0 and 12 gives seen = 1 or 4096 = 4097.
                    seen = seen or (1 shl idx)
                } else {
                    throw UnknownFieldException(idx)
                }
            }
        }
        reader.endStructure(descr)
        // The mask comes first, then the values in index order, and the last argument is null.
        return ReportPayload(
            seen,
            values[0], values[1], values[2], values[3], values[4],
            values[5], values[6], values[7], values[8], values[9],
            values[10], values[11], values[12],
            null
        )
    }

    override fun serialize(encoder: Encoder, value: ReportPayload) {
        val props = descriptor
        val writer = encoder.beginStructure(props)
        ReportPayload.`write$Self`(value, writer, props)
        writer.endStructure(props)
    }
}
