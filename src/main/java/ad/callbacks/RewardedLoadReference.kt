/*
 * Adapts CrackleRewardedAd.loadAndReturnAd to a one-argument callback; the argument must be a
 * String or the cast throws.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class RewardedLoadReference(private val receiver: CrackleRewardedAd) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        receiver.loadAndReturnAd(value as String)
    }
}
