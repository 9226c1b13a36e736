package ad.cache

/**
 * Matches map entries whose key is at or before the cutoff.
 */
internal class ExpiredEntryFilter(val cutoffMillis: Long) :
    (MutableMap.MutableEntry<Long, *>) -> Boolean {

    /**
     * The bound is inclusive: cutoff 1000 matches key 1000 but not key 1001.
     */
    override fun invoke(entry: MutableMap.MutableEntry<Long, *>): Boolean {
        return entry.key <= cutoffMillis
    }
}
