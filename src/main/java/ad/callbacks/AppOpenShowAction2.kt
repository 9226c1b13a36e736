package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import ad.cache.FullScreenAdPresenter

/** Helper lambda — shows the full-screen app open ad. */
internal class AppOpenShowAction2(val ad: CrackleAppOpenAd, val placementId: String) : () -> Unit {
    /**
     * Each call builds new show, close and fail callbacks, all bound to this ad.
     */
    override fun invoke() { FullScreenAdPresenter.showFullScreenAd(ad.price, placementId, AppOpenAdShowCallback(ad), AppOpenAdCloseCallback(ad), AppOpenAdFailCallback(ad), ad.adConfig, ad.adListener, ad.newAdListener) }
}
