package ad.cache

class ThresholdPredicate(
    private val now: Long,
    private val ttlMillis: Long
) : (Any?) -> Any {
    /**
     * Example: now 10,000, ttlMillis 3,000: 6,999 gives true, 7,000 false.
     */
    override fun invoke(p1: Any?): Any {
        val time = p1 as Number
        return time.toLong() < (now - ttlMillis)
    }
}
