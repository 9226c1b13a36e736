package ad.cache

import java.util.concurrent.CopyOnWriteArrayList

internal object CopyOnWriteListFactory {
    fun <T> createCopyOnWriteList(list: List<T>): ConcurrentList<T> {
        // The input list is copied, so later changes to it are not seen.
        return ConcurrentList(CopyOnWriteArrayList(list))
    }
}
