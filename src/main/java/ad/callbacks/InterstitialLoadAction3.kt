/*
 * Callback that starts a shared CrackleInterstitialAd load from the held ad's current settings.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

/**
 * Reference to CrackleInterstitialAd.loadAndCacheAd().
 */
class InterstitialLoadAction3(private val receiver: CrackleInterstitialAd) : () -> Unit {
    override fun invoke() {
        // Each run takes a new millisecond timestamp as request id and reads the test flag at the
        // moment of the call.
        CrackleInterstitialAd.loader.loadAd(
            receiver.appContext,
            receiver.adConfig,
            System.currentTimeMillis().toString(),
            receiver.testAdEnabled.get(),
            receiver.floorPrice,
        )
    }
}
