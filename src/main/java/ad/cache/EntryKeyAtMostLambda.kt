/*
 * Predicate over map entries: returns true when the entry's key, read as a Number and widened to
 * Long, is at most limit.
 */
package ad.cache

import kotlin.jvm.internal.Lambda

class EntryKeyAtMostLambda(val limit: Long) : Lambda<Any>(1), (Any?) -> Any {
    override fun invoke(params: Any?): Any {
        params as MutableMap.MutableEntry<*, *>
        val keyNum = params.key
        return (keyNum as Number).toLong() <= limit
    }
}
