/*
 * Tests whether a Long is strictly below the threshold; equal values fail.
 */
package ad.cache

class LessThanLongPredicate(private val threshold: Long) : (Long) -> Boolean {
    override fun invoke(p1: Long): Boolean = p1 < threshold
}
