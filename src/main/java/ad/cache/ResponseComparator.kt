package ad.cache

/**
 * Orders cached ads best first, that is by eCPM from highest to lowest, so the first match of a
 * cache lookup is the best one.
 */
class ResponseComparator : Comparator<CacheAd> {
    override fun compare(o1: CacheAd, o2: CacheAd): Int = o2.crackleAd.eCpm.compareTo(o1.crackleAd.eCpm)
}
