package ad.cache

class ExpiryPredicate(
    private val now: Long,
    private val ttlMillis: Long
) : (Long) -> Boolean {
    /**
     * True only when time is strictly before now - ttlMillis.
     */
    override fun invoke(time: Long): Boolean {
        return time < now - ttlMillis
    }
}
