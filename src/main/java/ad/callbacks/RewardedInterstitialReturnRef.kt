/*
 * Adapts the captured ad's loadAndReturnAd into a (String) -> Unit callback that forwards its
 * argument unchanged.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

/** Reference to CrackleRewardedInterstitialAd.loadAndReturnAd. */
class RewardedInterstitialReturnRef(
    private val receiver: CrackleRewardedInterstitialAd,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.loadAndReturnAd(p1)
    }
}
