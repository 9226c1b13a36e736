package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

// Bound reference to CrackleRewardedInterstitialAd.loadAndCacheAd()
class RewardedInterstitialLoadRef2(
    private val receiver: CrackleRewardedInterstitialAd
) : () -> Unit {
    /**
     * testAdEnabled is read on each invocation and passed as the test argument, so its current value
     * applies, not the value at construction.
     */
    override fun invoke() {
        CrackleRewardedInterstitialAd.loader.loadAd(
            receiver.appContext,
            receiver.adConfig,
            System.currentTimeMillis().toString(),
            receiver.testAdEnabled.get(),
            receiver.bidPrice
        )
    }
}
