/*
 * Wraps a CrackleInterstitialAd as a (String) -> Unit so that each invoked string is passed to its
 * loadAndReturnAd.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

/** Reference to CrackleInterstitialAd.loadAndReturnAd. */
class InterstitialRevenueAction(
    private val receiver: CrackleInterstitialAd,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.loadAndReturnAd(p1)
    }
}
