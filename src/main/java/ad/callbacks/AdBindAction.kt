/*
 * Defers a unified ad load: invoking it with no arguments hands the stored success and failure
 * callbacks, ad setting and unit id to the stored loader's loadUnifiedAd.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdUnitConfig

class AdBindAction(
    private val loader: CrackleAdLoader,
    private val success: (CrackleNativeAd) -> Unit,
    private val failure: (CrackleAdView) -> Unit,
    private val adSetting: AdUnitConfig,
    private val adUnitId: String
) : () -> Unit {
    override fun invoke() {
        loader.loadUnifiedAd(success, failure, adSetting, adUnitId)
    }
}
