/*
 * Adapts a CrackleAppOpenAd to a (String) -> Unit that forwards each invoked string to its
 * loadAndReturnAd.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

/** Reference to CrackleAppOpenAd.loadAndReturnAd. */
class ProgressEvent(
    private val receiver: CrackleAppOpenAd,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.loadAndReturnAd(p1)
    }
}
