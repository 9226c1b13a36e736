package ad.cache

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable

/**
 * A list field of the stored records. The items sit in a CopyOnWriteArrayList, so they can be
 * read while another thread adds to them. CopyOnWriteListSerializer writes it as a plain list.
 */
@Serializable(with = CopyOnWriteListSerializer::class)
class AdItemList<T>(val items: CopyOnWriteArrayList<T> = CopyOnWriteArrayList())
