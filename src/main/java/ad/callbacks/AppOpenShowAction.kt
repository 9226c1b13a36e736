/*
 * Shows a cached app open ad. It builds a fresh ad holder with a timestamp request id and an empty
 * bid, passes it to the SSP with a cache action and a revenue reporter for the same cached ad,
 * then drops the cached ad.
 */
package ad.callbacks

import android.app.Activity
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * (SSP, CacheAd) -> Unit — shows the cached app open ad through the SSP,
 * then clears the cached ad.
 */
class AppOpenShowAction(
    private val activity: Activity,
    private val appOpenAd: CrackleAppOpenAd,
) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, cacheAd: CacheAd) {
        ssp.showAppOpenAd(
            activity, cacheAd.ad, appOpenAd.adListener,
            CrackleAppOpenAd.loader.createAdHolder(
                cacheAd.ssp, activity, cacheAd.adUnitInfo, System.currentTimeMillis().toString(),
                appOpenAd.adListener, appOpenAd.floorPrice, true, NoOpTask,
                0, 0, 0, InAppBid(), false, cacheAd.ssp,
                0, System.currentTimeMillis(), cacheAd.inHouseInfo,
                false, appOpenAd.newAdListener, appOpenAd.testAdEnabled.get()
            ),
            AppOpenCacheAction(appOpenAd, cacheAd),
            RevenueReporter2(cacheAd),
            appOpenAd.adConfig.at
        )
        // Cleared after showAppOpenAd returns, so the app open ad holds no cached ad once the show
        // call has been made.
        appOpenAd.cachedAd = null
    }
}
