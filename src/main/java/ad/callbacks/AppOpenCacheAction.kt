/*
 * When invoked, passes the cached ad's adUnitInfo.b, inHouseInfo and ssp, together with the
 * app-open ad's app context, to AdStatsTracker.recordImpression.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

class AppOpenCacheAction(
    private val appOpenAd: CrackleAppOpenAd,
    private val cachedAd: CacheAd
) : () -> Unit {
    override fun invoke() {
        AdStatsTracker.recordImpression(
            cachedAd.adUnitInfo.b,
            cachedAd.inHouseInfo,
            appOpenAd.appContext,
            cachedAd.ssp
        )
    }
}
