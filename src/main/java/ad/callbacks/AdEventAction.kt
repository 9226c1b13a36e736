/*
 * Invoked with no arguments, it reads the view's app context at call time and records one
 * impression from the cached ad's unit, in-house info and SSP.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

/**
 * () -> Unit — records an impression for the cached ad.
 */
class AdEventAction(
    private val view: CrackleRewardedInterstitialAd,
    private val cached: CacheAd,
) : () -> Unit {
    override fun invoke() {
        val ai = view.appContext
        AdStatsTracker.recordImpression(
            cached.adUnitInfo.b,
            cached.inHouseInfo,
            ai,
            cached.ssp,
        )
    }
}
