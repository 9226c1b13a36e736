/*
 * Re-requests an interstitial ad from the shared loader, reading the captured ad's context,
 * config, floor price and current test flag on every invocation.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

/** Reference to CrackleInterstitialAd.loadAndCacheAd. */
class InterstitialReloadRef(
    private val receiver: CrackleInterstitialAd,
) : () -> Unit {
    override fun invoke() {
        CrackleInterstitialAd.loader.loadAd(
            receiver.appContext, receiver.adConfig,
            System.currentTimeMillis().toString(),
            receiver.testAdEnabled.get(), receiver.floorPrice,
        )
    }
}
