package ad.callbacks

import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

/**
 * (CacheAd) -> Unit — stores the given ad as the interstitial's cached ad.
 */
class InterstitialCacheSetter(
    private val interstitialAd: CrackleInterstitialAd,
) : (CacheAd) -> Unit {
    override fun invoke(p1: CacheAd) {
        // Replaces any cached ad held before. The earlier one is simply overwritten.
        interstitialAd.cachedAd = p1
    }
}
