/*
 * Decides the outcome of one ad load attempt from its index and the loaded ad or null. With maxAds
 * set, it gates on a per-unit counter in AdCacheManager.adRequestCounts and only notifies
 * listeners. Otherwise it passes a loaded ad to successCallback, or falls back to cached ads
 * through AdLoadedHandler when AdRetryChecker allows. Anything is delivered only while
 * AdReturnTracker.checkAndMarkReturned(adUnitId) returns false.
 */
package ad.cache

import kotlin.math.min
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.core.CrackleAdErrors

class AdLoadFunction(
    private val floorPrice: Double,
    private val adUnitId: String,
    private val completeCallback: () -> Unit,
    private val errorCallback: (String) -> Unit,
    private val successCallback: (CacheAd) -> Unit,
    private val adUnitInfo: AdUnitConfig,
    private val adListener: CrackleAdListener?,
    private val newAdListener: CrackleNewAdListener?
) : (Int, CacheAd?) -> Unit {

    override fun invoke(invocationIndex: Int, adLoadResult: CacheAd?) {
        if (adUnitInfo.maxAds != 0) {
            val maxAdsLimit = adUnitInfo.maxAds
            // A missing count, or a failed lookup, counts as 0; a failure is reported.
            val currentCount = try {
                AdCacheManager.adRequestCounts[adUnitInfo.b] ?: 0
            } catch (exception: Throwable) {
                ErrorReporter.reportError(exception.stackTraceToString(), "getCounter_EXCEPTION")
                0
            }
            // The index must reach the smaller of maxAds and count + 1. With maxAds 3 and count 0
            // the threshold is 1, so index 0 is too early and index 1 qualifies; with count 5 it
            // is 3.
            val shouldReturnAd = invocationIndex >= min(maxAdsLimit, currentCount + 1)

            // An early attempt ends in errorCallback unless AdCacheManager reports a full-screen
            // ad already returned for this unit.
            if (!shouldReturnAd && !AdCacheManager.isFullScreenAdReturned(adUnitId)) {
                errorCallback(adUnitId)
                return
            }

            // This branch never calls successCallback; listeners get either a price or noFill.
            if (!AdReturnTracker.checkAndMarkReturned(adUnitId)) {
                if (shouldReturnAd && adLoadResult != null) {
                    try {
                        val count = AdCacheManager.adRequestCounts[adUnitInfo.b]
                        // The counter rises only when an ad is reported, raising the threshold for
                        // later attempts; a failure here is reported and the listeners still fire.
                        AdCacheManager.adRequestCounts[adUnitInfo.b] = (count ?: 0) + 1
                    } catch (exception: Throwable) {
                        ErrorReporter.reportError(exception.stackTraceToString(), "incrementCounter_EXCEPTION")
                    }

                    // The price comes from BidPriceCalculator when AdCache.config.z is set, and is
                    // 0.0 otherwise.
                    adListener?.onAdLoaded(
                        if (AdCache.config.z) BidPriceCalculator.getPrice(adLoadResult, floorPrice) else 0.0
                    )
                    newAdListener?.onAdLoaded(
                        if (AdCache.config.z) BidPriceCalculator.getPrice(adLoadResult, floorPrice) else 0.0
                    )
                } else {
                    adListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                    newAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                }
            }
        } else if (floorPrice != 0.0 || adLoadResult != null) {
            // Regular ad return
            if (adLoadResult != null) {
                if (!AdReturnTracker.checkAndMarkReturned(adUnitId)) {
                    successCallback(adLoadResult)
                    // The ad leaves AdCache.cachedAds only after successCallback has it; listeners
                    // are notified afterwards.
                    AdCache.cachedAds.remove(adLoadResult)
                    adListener?.onAdLoaded(
                        if (AdCache.config.z) BidPriceCalculator.getPrice(adLoadResult, floorPrice) else 0.0
                    )
                    newAdListener?.onAdLoaded(
                        if (AdCache.config.z) BidPriceCalculator.getPrice(adLoadResult, floorPrice) else 0.0
                    )
                    if (AdCache.shouldCacheAd(adUnitInfo, false)) {
                        completeCallback()
                    }
                }
            } else {
                // A non-zero floor with no ad is an error and never reaches the cache retry.
                errorCallback(adUnitId)
            }
        } else if (AdRetryChecker.shouldRetry(adUnitId)) {
            // Retry from cache
            AdCacheManager.findCachedAds(
                adUnitInfo, 0.0,
                AdLoadedHandler(
                    floorPrice, adUnitId, completeCallback, successCallback,
                    errorCallback, adUnitInfo, adListener, newAdListener
                )
            )
        } else {
            errorCallback(adUnitId)
        }
    }
}
