/*
 * Kotlinx serializer for AdUnitLists, whose two required elements "a" and "b" are lists decoded
 * with AdUnitEntrySerializer and ConfigEntrySerializer respectively. Writing goes through
 * AdUnitLists.write$Self inside one structure. Reading fills both lists and tracks the elements
 * seen in a bit mask. It then hands the mask, both lists and a trailing null to the AdUnitLists
 * constructor.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import tech.jalvalor.core_sdk.core.AdUnitLists

internal object ListPairSerializer : kotlinx.serialization.internal.GeneratedSerializer<AdUnitLists> {
    override val descriptor: SerialDescriptor = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.i1",
        this,
        2
    ).apply {
        addElement("a", isOptional = false)
        addElement("b", isOptional = false)
    }

    override fun serialize(encoder: Encoder, value: AdUnitLists) {
        val composite = encoder.beginStructure(descriptor)
        tech.jalvalor.core_sdk.core.AdUnitLists.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdUnitLists {
        val composite = decoder.beginStructure(descriptor)
        var index = 0
        var response: List<*>? = null
        var response2: List<*>? = null

        // When the format decodes sequentially, both lists are read in index order and the mask
        // becomes 3, meaning both are present.
        if (composite.decodeSequentially()) {
            index = 3
            response = composite.decodeSerializableElement(
                descriptor,
                0,
                ListSerializer(AdUnitEntrySerializer),
                null
            ) as List<*>?
            response2 = composite.decodeSerializableElement(
                descriptor,
                1,
                ListSerializer(ConfigEntrySerializer),
                null
            ) as List<*>?
        } else {
            var stillReading = true
            // Otherwise the loop reads indices until -1. Index 0 sets bit 1 and index 1 sets bit
            // 2, so input holding only "b" yields mask 2. An index other than 0 or 1 raises
            // UnknownFieldException.
            while (stillReading) {
                when (val index2 = composite.decodeElementIndex(descriptor)) {
                    -1 -> stillReading = false
                    0 -> {
                        // Each list read is cast to List<*>?, and the earlier value for the same
                        // element is passed as its previous value.
                        response = composite.decodeSerializableElement(
                            descriptor,
                            0,
                            ListSerializer(AdUnitEntrySerializer),
                            response
                        ) as List<*>?
                        index = index or 1
                    }
                    1 -> {
                        response2 = composite.decodeSerializableElement(
                            descriptor,
                            1,
                            ListSerializer(ConfigEntrySerializer),
                            response2
                        ) as List<*>?
                        index = index or 2
                    }
                    else -> throw UnknownFieldException(index2)
                }
            }
        }
        composite.endStructure(descriptor)
        return AdUnitLists(
            index,
            response,
            response2,
            null
        )
    }

    /**
     * Child serializers are listed in the same index order as the descriptor elements.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            ListSerializer(AdUnitEntrySerializer),
            ListSerializer(ConfigEntrySerializer)
        )
    }
}
