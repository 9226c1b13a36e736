/*
 * Wraps a copy of the given list's elements in an AdItemList backed by CopyOnWriteArrayList.
 */
package ad.cache

import java.util.concurrent.CopyOnWriteArrayList

internal object CopyOnWriteListFactory {
    fun <T> createCopyOnWriteList(list: List<T>): AdItemList<T> {
        return AdItemList(CopyOnWriteArrayList(list))
    }
}
