package ad.cache

/**
 * A cached ad an ad instance holds stays usable until it expires.
 */
object CachedAdValidator {
    fun validOrNull(cacheAd: CacheAd?): CacheAd? =
        cacheAd?.takeIf { it.expiryTime > System.currentTimeMillis() }
}
