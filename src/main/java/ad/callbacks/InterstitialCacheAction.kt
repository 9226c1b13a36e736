/*
 * When invoked, reports to AdStatsTracker.recordImpression with the cached ad's adUnitInfo.b,
 * inHouseInfo and ssp, plus the interstitial's app context.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

class InterstitialCacheAction(
    private val interstitialAd: CrackleInterstitialAd,
    private val cachedAd: CacheAd
) : () -> Unit {
    override fun invoke() {
        AdStatsTracker.recordImpression(
            cachedAd.adUnitInfo.b,
            cachedAd.inHouseInfo,
            interstitialAd.appContext,
            cachedAd.ssp
        )
    }
}
