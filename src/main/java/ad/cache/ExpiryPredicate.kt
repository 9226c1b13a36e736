package ad.cache

class ExpiryPredicate(
    private val now: Long,
    private val ttlMillis: Long
) : (Any?) -> Any {
    /**
     * True only when time is strictly before now - ttlMillis; non-Number input throws.
     */
    override fun invoke(p1: Any?): Any {
        val time = p1 as Number
        return time.toLong() < now - ttlMillis
    }
}
