/*
 * Callback that takes an Int, which it ignores, and a nullable CacheAd. A null ad sends the unit
 * id to onError. A non-null ad not yet marked as returned goes to onAdLoaded, is removed from
 * AdCache.cachedAds and is announced to both optional listeners. onComplete then runs only when
 * AdCache.shouldCacheAd(adUnit, false) is true.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class AdLoadedHandler(
    private val ecpm: Double,
    private val adUnitId: String,
    private val onComplete: () -> Unit,
    private val onAdLoaded: (CacheAd) -> Unit,
    private val onError: (String) -> Unit,
    private val adUnit: AdUnitConfig,
    private val adListener: CrackleAdListener?,
    private val newAdListener: CrackleNewAdListener?
) : (Int, CacheAd?) -> Unit {
    override fun invoke(unused1: Int, cacheAd: CacheAd?) {
        if (cacheAd != null) {
            // Delivery is skipped when AdReturnTracker says this unit id was already returned,
            // so a late result cannot fire the listeners twice.
            if (!AdReturnTracker.checkAndMarkReturned(adUnitId)) {
                onAdLoaded(cacheAd)
                AdCache.cachedAds.remove(cacheAd)
                // Both listeners get the price from BidPriceCalculator only when AdCache.config.z
                // is true; otherwise they get 0.0.
                adListener?.onAdLoaded(if (AdCache.config.z) BidPriceCalculator.getPrice(cacheAd, ecpm) else 0.0)
                newAdListener?.onAdLoaded(if (AdCache.config.z) BidPriceCalculator.getPrice(cacheAd, ecpm) else 0.0)
                if (AdCache.shouldCacheAd(adUnit, false)) {
                    onComplete()
                }
            }
        } else {
            onError(adUnitId)
        }
    }
}
