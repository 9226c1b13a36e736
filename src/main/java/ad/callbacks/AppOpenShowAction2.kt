package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import ad.cache.AdCacheManager

/** Helper lambda — shows the full-screen app open ad. */
internal class AppOpenShowAction2(val ad: CrackleAppOpenAd, val placementId: String) : () -> Unit {
    /**
     * Each call builds new reload, return and cache callbacks, all bound to this ad.
     */
    override fun invoke() { AdCacheManager.loadFullScreenAd(ad.floorPrice, placementId, AppOpenLoadAction2(ad), ProgressEvent(ad), AppOpenCacheSetter(ad), ad.adConfig, ad.adListener, ad.newAdListener) }
}
