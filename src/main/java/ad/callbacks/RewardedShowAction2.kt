/*
 * Shows a cached rewarded ad through the SSP passed in, then clears the ad's cached slot.
 * Alongside the cached ad object, it builds a fresh rewarded ad through
 * RewardedAdLoader.createRewardedAd. It also wraps the reward listener for the main thread and
 * attaches reporters for the cached ad and its eCPM.
 */
package ad.callbacks

import ad.cache.CacheAd
import android.app.Activity
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

class RewardedShowAction2(
    private val activity: Activity,
    private val ad: CrackleRewardedAd
) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, cacheAd: CacheAd) {
        ssp.showRewardedAd(
            activity, cacheAd.ad, ad.adListener,
            RewardedAdLoader.createRewardedAd(
                cacheAd.ssp,
                activity,
                cacheAd.adUnitInfo,
                System.currentTimeMillis().toString(),
                ad.adListener,
                ad.bidPrice,
                true,
                NoOpCallbackB,
                0,
                0,
                0,
                InAppBid(),
                false,
                cacheAd.ssp,
                0,
                System.currentTimeMillis(),
                cacheAd.inHouseInfo,
                false,
                ad.newAdListener,
                ad.testAdEnabled.get()
            ),
            MainThreadRewardListener(ad.rewardListener),
            CachedRewardedSspReporter(ad, cacheAd),
            EcpmReportCallback(cacheAd),
            ad.adConfig.at
        )
        // cachedAd is nulled only after showRewardedAd returns, so the entry stays readable during
        // that call.
        ad.cachedAd = null
    }
}
