package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import ad.cache.AdCacheManager

/**
 * Deferred action that hands this interstitial's price, config and listeners to AdCacheManager,
 * with every callback bound to the same ad instance.
 */
internal class InterstitialLoadAction(
    private val interstitialAd: CrackleInterstitialAd,
    private val adId: String
) : () -> Unit {

    override fun invoke() {
        AdCacheManager.loadFullScreenAd(
            interstitialAd.price,
            adId,
            InterstitialLoadAction3(interstitialAd),
            InterstitialRevenueAction(interstitialAd),
            InterstitialCacheSetter(interstitialAd),
            interstitialAd.adUnitConfig,
            interstitialAd.listener,
            interstitialAd.newListener
        )
    }
}
