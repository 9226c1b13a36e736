package ad.callbacks

import android.app.Activity
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * (SSP, CacheAd) -> Unit — shows the cached interstitial through the SSP,
 * then clears the cached ad.
 */
class InterstitialShowAction(
    private val activity: Activity,
    private val interstitialAd: CrackleInterstitialAd,
) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, cacheAd: CacheAd) {
        // currentTimeMillis is read twice, once as a string request id and once as a Long. The two
        // reads can differ by a millisecond.
        ssp.showInterstitialAd(
            activity, cacheAd.ad, interstitialAd.adListener,
            CrackleInterstitialAd.loader.createLoadRequest(
                cacheAd.ssp, activity, cacheAd.adUnitInfo, System.currentTimeMillis().toString(),
                interstitialAd.adListener, interstitialAd.floorPrice, true, NoOpTask,
                0, 0, 0, InAppBid(), false, cacheAd.ssp,
                0, System.currentTimeMillis(), cacheAd.inHouseInfo,
                false, interstitialAd.newAdListener, interstitialAd.testAdEnabled.get()
            ),
            InterstitialCacheAction(interstitialAd, cacheAd),
            RevenueReporter2(cacheAd),
            interstitialAd.adConfig.at
        )
        // Cleared right after showInterstitialAd returns, so this cached ad is shown once. cacheAd
        // was already handed to InterstitialCacheAction and RevenueReporter2.
        interstitialAd.cachedAd = null
    }
}
