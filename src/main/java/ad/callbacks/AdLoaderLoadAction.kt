package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdUnitConfig

/** Runs the captured loader's load with the given callback, ad unit config and id. */
class CrackleAdLoaderLoadAction(
    private val loader: CrackleAdLoader,
    private val onLoaded: (CrackleNativeAd) -> Unit,
    private val request: AdUnitConfig,
    private val adUnitId: String,
) : () -> Unit {
    override fun invoke() {
        // Forwards the captured callback, config and id unchanged on every run.
        loader.loadNativeAd(onLoaded, request, adUnitId)
    }
}
