/*
 * Re-requests an app-open ad from the shared loader, reading the captured ad's context, config,
 * floor price and current test flag on every call.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

/** Reference to CrackleAppOpenAd.loadAndCacheAd. */
class AppOpenReloadRef(
    private val receiver: CrackleAppOpenAd,
) : () -> Unit {
    override fun invoke() {
        CrackleAppOpenAd.loader.loadAd(
            receiver.appContext, receiver.adConfig,
            System.currentTimeMillis().toString(),
            receiver.testAdEnabled.get(), receiver.floorPrice,
        )
    }
}
