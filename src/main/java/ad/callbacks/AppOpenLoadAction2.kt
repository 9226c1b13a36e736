/*
 * Callback that starts a shared CrackleAppOpenAd load from the held ad's current settings.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

/**
 * Reference to CrackleAppOpenAd.loadAndCacheAd().
 */
class AppOpenLoadAction2(private val receiver: CrackleAppOpenAd) : () -> Unit {
    override fun invoke() {
        // Each run takes a new millisecond timestamp as request id and reads the test flag at the
        // moment of the call.
        CrackleAppOpenAd.loader.loadAd(
            receiver.appContext,
            receiver.adConfig,
            System.currentTimeMillis().toString(),
            receiver.testAdEnabled.get(),
            receiver.floorPrice,
        )
    }
}
