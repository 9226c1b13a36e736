package ad.callbacks

import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

/**
 * (CacheAd) -> Unit — stores the given ad as the app open ad's cached ad.
 */
class AppOpenCacheSetter(
    private val appOpenAd: CrackleAppOpenAd,
) : (CacheAd) -> Unit {
    override fun invoke(p1: CacheAd) {
        // Replaces any cached ad held before. The earlier one is simply overwritten.
        appOpenAd.cachedAd = p1
    }
}
