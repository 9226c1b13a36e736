/*
 * With now 10,000 and ttlMillis 3,000, time 6,999 gives true but 7,000 gives false.
 */
package ad.cache

class ThresholdPredicate(
    private val now: Long,
    private val ttlMillis: Long
) : (Long) -> Boolean {
    override fun invoke(time: Long): Boolean {
        return time < (now - ttlMillis)
    }
}
