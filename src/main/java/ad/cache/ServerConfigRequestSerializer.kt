/*
 * A hand-written kotlinx.serialization serializer for ServerConfigRequest. It maps the four
 * properties to positional elements whose serial names are a to d. serialize writes them in index
 * order. deserialize accepts both sequential and index-driven decoding and then builds the
 * request. The descriptor, the indices used in both directions and childSerializers must all keep
 * the same element order.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import tech.jalvalor.core_sdk.core.InHouseCount
import tech.jalvalor.core_sdk.core.ServerConfigRequest

@OptIn(InternalSerializationApi::class)
object ServerConfigRequestSerializer : GeneratedSerializer<ServerConfigRequest> {
    /**
     * The serial names "a" to "d", not the Kotlin property names, are what appear as keys in the
     * encoded form. Index 0 is packageName, 1 is countryCode, 2 is sdkVersion and 3 is inAppBids.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("tech.jalvalor.core_sdk.core.i5") {
            element("a", String.serializer().descriptor, isOptional = false)
            element("b", String.serializer().descriptor, isOptional = false)
            element("c", String.serializer().descriptor, isOptional = false)
            // Every element is marked as required. A missing element is caught only by the
            // non-null assertions at the end of deserialize.
            element("d", ListSerializer(InHouseCount.serializer()).descriptor, isOptional = false)
        }

    override fun serialize(
        encoder: Encoder,
        value: ServerConfigRequest,
    ) {
        // encodeStructure opens the object, runs the block and closes it, so each element write
        // must stay inside this block.
        return encoder.encodeStructure(this.descriptor) {
            encodeStringElement(this@ServerConfigRequestSerializer.descriptor, 0, value.packageName)
            encodeStringElement(this@ServerConfigRequestSerializer.descriptor, 1, value.countryCode)
            encodeStringElement(this@ServerConfigRequestSerializer.descriptor, 2, value.sdkVersion)
            encodeSerializableElement(
                this@ServerConfigRequestSerializer.descriptor,
                3,
                ListSerializer(InHouseCount.serializer()),
                value.inAppBids,
            )
        }
    }

    override fun deserialize(decoder: Decoder): ServerConfigRequest {
        var packageName: String? = null
        var countryCode: String? = null
        var sdkVersion: String? = null
        var list: List<InHouseCount>? = null
        decoder.decodeStructure(this.descriptor) {
            // When decodeSequentially() is true, the decoder guarantees that all elements arrive
            // in declaration order. The four indices are then read directly without asking for
            // each index.
            if (decodeSequentially()) {
                packageName = decodeStringElement(this@ServerConfigRequestSerializer.descriptor, 0)
                countryCode = decodeStringElement(this@ServerConfigRequestSerializer.descriptor, 1)
                sdkVersion = decodeStringElement(this@ServerConfigRequestSerializer.descriptor, 2)
                list =
                    decodeSerializableElement(
                        this@ServerConfigRequestSerializer.descriptor,
                        3,
                        ListSerializer(InHouseCount.serializer()),
                        null,
                    )
            } else {
                var reading = true
                while (reading) {
                    // Otherwise the decoder names the next index each time. -1 is the done marker
                    // that ends the loop, and input may arrive in any order.
                    when (val decodeElementIndex = decodeElementIndex(this@ServerConfigRequestSerializer.descriptor)) {
                        -1 -> reading = false
                        0 -> packageName = decodeStringElement(this@ServerConfigRequestSerializer.descriptor, 0)
                        1 -> countryCode = decodeStringElement(this@ServerConfigRequestSerializer.descriptor, 1)
                        2 -> sdkVersion = decodeStringElement(this@ServerConfigRequestSerializer.descriptor, 2)
                        // Passing the list read so far as the previous value lets the decoder
                        // merge or replace it if index 3 appears more than once.
                        3 ->
                            list =
                                decodeSerializableElement(
                                    this@ServerConfigRequestSerializer.descriptor,
                                    3,
                                    ListSerializer(InHouseCount.serializer()),
                                    list,
                                )
                        else -> {
                            // Any index other than 0 to 3 aborts decoding.
                            throw UnknownFieldException(decodeElementIndex)
                        }
                    }
                }
            }
        }
        // An element absent from the input stays null, and its non-null assertion throws
        // NullPointerException here.
        return ServerConfigRequest(packageName!!, countryCode!!, sdkVersion!!, list!!)
    }

    /**
     * Entries must follow the descriptor's order: three strings, then the InHouseCount list.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            String.serializer(),
            String.serializer(),
            String.serializer(),
            ListSerializer(InHouseCount.serializer()),
        )
}
