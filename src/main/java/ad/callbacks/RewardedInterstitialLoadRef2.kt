package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

// Bound reference to CrackleRewardedInterstitialAd.loadAndCacheAd()
class RewardedInterstitialLoadRef2(
    private val receiver: CrackleRewardedInterstitialAd
) : () -> Unit {
    /**
     * loadedFlag is read on each invocation and passed as the test argument, so its current value
     * applies, not the value at construction.
     */
    override fun invoke() {
        RewardedInterstitialLoader.loadAd(
            context = receiver.context,
            adConfig = receiver.adConfig,
            caller = System.currentTimeMillis().toString(),
            test = receiver.loadedFlag.get(),
            bidFloor = receiver.bidPrice
        )
    }
}
