package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

/**
 * Bound reference to CrackleRewardedAd.loadAndCacheAd: loads a rewarded ad
 * for the receiver's request, using a timestamp as the request id.
 */
class RewardedAdLoadReference(
    private val receiver: CrackleRewardedAd,
) : () -> Unit {
    override fun invoke() {
        // testAdEnabled is read once, when this runs, so a later change does not affect this load.
        // The request id is a new millisecond timestamp.
        RewardedAdLoader.loadRewardedAd(
            receiver.appContext,
            receiver.adConfig,
            System.currentTimeMillis().toString(),
            receiver.testAdEnabled.get(),
            receiver.floorPrice,
        )
    }
}
