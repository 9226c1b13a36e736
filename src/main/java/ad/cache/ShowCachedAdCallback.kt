/*
 * A callback that receives a count and a cached ad, which may be null. When an ad is present, it
 * removes the ad from AdCache.cachedAds, decrements the counter for ad.b, and hands the ad to
 * AdCacheManager.showFullScreenAd. When no ad is present, it reports an error and notifies both
 * listeners with adNotExist.
 */
package ad.cache

import android.app.Activity
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

// Called after dequeue — shows the cached ad, or reports that it doesn't exist
internal class ShowCachedAdCallback(
    private val ad: AdUnitConfig,
    private val activity: Activity,
    private val ratio: Double,
    private val adListener: CrackleAdListener?,
    private val newAdListener: CrackleNewAdListener?,
    private val onNoAd: () -> Unit,
    private val onShown: (SSP, CacheAd) -> Unit,
) : (Int, CacheAd?) -> Unit {
    override fun invoke(
        count: Int,
        cacheAd: CacheAd?,
    ) {
        cacheAd?.let {
            AdCache.cachedAds.remove(cacheAd)
            val counter = AdCacheManager.decrementCounter(ad.b)
            AdCacheManager.showFullScreenAd(
                activity,
                cacheAd,
                ad,
                ratio,
                adListener,
                newAdListener,
                onNoAd,
                onShown,
            )
            // A minCount of 0 disables this check. Example: minCount is 3, count is 2 and counter
            // is 4. Then 1 < 3 and 1 < 4, so onNoAd runs.
            if (ad.minCount != 0 && count - 1 < ad.minCount && count - 1 < counter) {
                onNoAd.invoke()
            }
        } ?: run {
            ErrorReporter.reportError(
                errorMessage = "adNotExist?count=$count",
                type = "SHOW_AD_WITH_CACHE_EXCEPTION",
            )
            // Each listener is nullable and is notified independently, so one being null does not
            // skip the other.
            adListener?.onAdFailedToShow(CrackleAdErrors.adNotExist)
            newAdListener?.onAdFailedToShow(CrackleAdErrors.adNotExist)
        }
    }
}
