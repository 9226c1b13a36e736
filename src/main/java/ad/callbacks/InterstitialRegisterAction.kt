package ad.callbacks

import ad.cache.AdCacheManager
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

class InterstitialRegisterAction(
    private val ad: CrackleRewardedInterstitialAd,
    private val adUnitId: String
) : () -> Unit {
    override fun invoke() {
        // Each call builds new callbacks bound to ad. floorPrice, adSetting and both listeners are
        // read when this runs, not when it is built.
        AdCacheManager.loadFullScreenAd(
            ad.floorPrice,
            adUnitId,
            RewardedInterstitialSuccessCallback(ad),
            RewardedInterstitialFailureCallback(ad),
            RewardedInterstitialCompletionCallback(ad),
            ad.adSetting,
            ad.adListener,
            ad.newAdListener
        )
    }
}
