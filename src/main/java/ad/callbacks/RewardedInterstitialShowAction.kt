/*
 * Shows a cached rewarded-interstitial ad through the given SSP, wiring in a freshly created
 * loader listener, a reward bridge, and event and revenue callbacks.
 */
package ad.callbacks

import android.app.Activity
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/** Show action for rewarded interstitial ad. */
class RewardedInterstitialShowAction(
    private val activity: Activity,
    private val ad: CrackleRewardedInterstitialAd,
) : (SSP, CacheAd) -> Unit {
    override fun invoke(p1: SSP, p2: CacheAd) {
        // The listener is built from the cached entry's SSP and unit info plus the ad's current
        // bid price, listeners and test flag.
        p1.showRewardedInterstitialAd(activity,
            p2.ad,
            ad.adListener,
            CrackleRewardedInterstitialAd.loader.createListener(
            p2.ssp,
            activity,
            p2.adUnitInfo,
            System.currentTimeMillis().toString(), ad.adListener, ad.bidPrice, true, NoOpTask, 0, 0, 0, InAppBid(), false, p2.ssp, 0,
            System.currentTimeMillis(), p2.inHouseInfo, false, ad.newAdListener,
            ad.testAdEnabled.get(),
        ),
            RewardListenerBridge(ad.rewardListener),
            AdEventAction(ad, p2),
            RevenueReporterNamed(p2), ad.adConfig.at)
        // The cached slot is cleared right after the show call, so this field no longer holds the
        // entry that was just shown.
        ad.cachedAd = null
    }
}
