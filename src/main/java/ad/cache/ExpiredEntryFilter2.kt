package ad.cache

/**
 * Matches map entries whose timestamp key is at or before [cutoffMillis].
 */
internal class ExpiredEntryFilter2(private val cutoffMillis: Long) :
    (MutableMap.MutableEntry<Long, *>) -> Boolean {
    /**
     * The key must be a timestamp in the same unit as cutoffMillis.
     */
    override fun invoke(entry: MutableMap.MutableEntry<Long, *>): Boolean {
        val timestamp: Long = entry.key
        // Expired if the key is at or before the cutoff
        return timestamp.toLong() <= cutoffMillis
    }
}
