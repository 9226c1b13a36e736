/*
 * Reports an impression for an ad taken from the cache, pairing the cached entry's unit info and
 * SSP with the rewarded ad's app context.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

/** SSP impression reporter for cached rewarded ads. */
class CachedRewardedSspReporter(
    private val ad: CrackleRewardedAd,
    private val cacheAd: CacheAd,
) : () -> Unit {
    override fun invoke() {
        AdStatsTracker.recordImpression(
            cacheAd.adUnitInfo.b, cacheAd.inHouseInfo,
            ad.appContext, cacheAd.ssp,
        )
    }
}
