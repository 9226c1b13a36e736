/*
 * Serializes an AdItemList exactly as a plain list of T by delegating to ListSerializer, so the
 * encoded form matches List<T>. On decoding, the list read is wrapped in a new
 * CopyOnWriteArrayList inside AdItemList.
 */
package ad.cache

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class CopyOnWriteListSerializer<T>(
    elementSerializer: KSerializer<T>
) : KSerializer<AdItemList<T>> {
    val listSerializer = ListSerializer(elementSerializer)
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun deserialize(decoder: Decoder): AdItemList<T> {
        val list = listSerializer.deserialize(decoder)
        // The CopyOnWriteArrayList constructor copies the decoded elements into its own array.
        return AdItemList(CopyOnWriteArrayList(list))
    }

    override fun serialize(encoder: Encoder, value: AdItemList<T>) {
        listSerializer.serialize(encoder, value.items)
    }
}
