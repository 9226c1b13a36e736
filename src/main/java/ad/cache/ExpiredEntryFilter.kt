package ad.cache

/**
 * Matches map entries whose key is at or before the cutoff.
 */
internal class ExpiredEntryFilter(val cutoffMillis: Long) :
    (Any?) -> Any {

    /**
     * The bound is inclusive: cutoff 1000 matches key 1000 but not key 1001.
     */
    override fun invoke(v: Any?): Any {
        val entry = v as MutableMap.MutableEntry<Long, *>
        return entry.key <= cutoffMillis
    }
}
