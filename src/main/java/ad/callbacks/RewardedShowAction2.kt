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
        // Shows the cached ad through its SSP. A rewarded ad object is built from the cache entry
        // for this show, and the caller tag and load start time each read the clock separately.
        ssp.showRewardedAd(
            activity, cacheAd.ad, ad.adListener,
            CrackleRewardedAd.loader.createRewardedAd(
                ssp = cacheAd.ssp,
                activity = activity,
                adConfig = cacheAd.adUnitInfo,
                caller = System.currentTimeMillis().toString(),
                abstractListener = ad.adListener,
                bidPrice = ad.bidPrice,
                test = true,
                networkAdTypeFeature = NoopCallbackB,
                toFirstMonitor = 0,
                network = 0,
                responseLatency = 0,
                appOpenConfig = InAppBid(),
                ignoreTapAndAbort = false,
                logging = cacheAd.ssp,
                img = 0,
                loadStartTime = System.currentTimeMillis(),
                inHouseInfo = cacheAd.inHouseInfo,
                isRetry = false,
                newAdListener = ad.newAdListener,
                testLogic = ad.loadedFlag.get()
            ),
            crackleRewardListener = MainThreadRewardListener(ad.rewardListener),
            cacheAction = RewardedCacheReporter(ad, cacheAd),
            ecpmCallback = EcpmReportCallback(cacheAd),
            at = ad.adConfig.at
        )
        // The cache entry is cleared after showRewardedAd returns, whatever the outcome of the
        // show.
        ad.cachedAd = null
    }
}
