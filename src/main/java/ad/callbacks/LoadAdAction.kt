package ad.callbacks

import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd

/**
 * (AdUnitConfig) -> Unit — loads a native ad for the given config through
 * [loader], using a timestamp as the request id.
 */
class LoadAdAction(
    private val loader: CrackleAdLoader,
    private val onRevenue: (CrackleNativeAd) -> Unit,
) : (AdUnitConfig) -> Unit {
    override fun invoke(p1: AdUnitConfig) {
        // Each call gets a new millisecond-timestamp request id. onRevenue is passed through
        // unchanged.
        loader.loadNativeAd(onRevenue, p1, System.currentTimeMillis().toString())
    }
}
