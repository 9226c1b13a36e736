package ad.cache

/**
 * True for map entries whose Number key, as Long, is ≤ value.
 */
class KeyAtMostPredicate(val value: Long) : Function1<Map.Entry<*, *>, Boolean> {
    override operator fun invoke(entry: Map.Entry<*, *>): Boolean {
        return (entry.key as Number).toLong() <= value
    }
}
