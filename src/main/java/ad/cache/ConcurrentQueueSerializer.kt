package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A custom serializer for ConcurrentQueueCollection<T> that delegates to ListSerializer.
 * This allows for serialization and deserialization of ConcurrentLinkedQueue
 * by converting them to/from List<T>.
 */
class ConcurrentQueueSerializer<T>(elementSerializer: KSerializer<T>) : KSerializer<ConcurrentQueueCollection<T>> {

    /**
     * The element serializer is wrapped once per instance and shared by serialize and deserialize.
     */
    private val listSerializer: KSerializer<List<T>> = ListSerializer(elementSerializer)

    /**
     * Reusing the list descriptor makes the encoded form a plain array, the same as a List<T>.
     */
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    /**
     * Reads data from the decoder and constructs a ConcurrentQueueCollection<T>.
     */
    override fun deserialize(decoder: Decoder): ConcurrentQueueCollection<T> {
        // The queue is filled in list order, so element order survives a round trip. serialize
        // writes a toList snapshot of the backing queue.
        val list = listSerializer.deserialize(decoder)
        // Create a new ConcurrentLinkedQueue from the deserialized list
        val queue = ConcurrentLinkedQueue(list)
        // Wrap the queue in a new ConcurrentQueueCollection
        return ConcurrentQueueCollection(queue)
    }

    /**
     * Serializes the ConcurrentQueueCollection<T> by converting its underlying
     * queue to a list and delegating to the ListSerializer.
     */
    override fun serialize(encoder: Encoder, value: ConcurrentQueueCollection<T>) {
        // Convert the ConcurrentLinkedQueue to a List and serialize it
        listSerializer.serialize(encoder, value.backing.toList())
    }
}
