/*
 * Feeds a banner ad's load outcome into shared caches and stats, and on failure hands the request
 * to the next loading step. On load, the ad is added to CacheRegistry, its placement is dropped
 * from FullScreenParallelCounter, frequency data is recorded, onLoadCallback may run, and
 * loadedFlag is set. On failure, the cache entry is removed and the handler branches on adId. When
 * adData.t is 1, the failure is also reported to onUnifiedSspFailed and loadedFlag is set. Both
 * outcomes end by recording timing in AdStatsTracker.
 */
package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import ad.cache.AdStatsTracker
import ad.cache.CacheRegistry
import ad.cache.AdFrequencyCapper
import ad.cache.FullScreenParallelCounter
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Each constructor value is fixed for one request. The failure path forwards almost all of them
 * unchanged to whichever loader step it picks.
 */
class BannerAdViewListener(
    private val adId: String,
    private val adData: AdUnitConfig,
    private val placementId: String,
    private val adParams: InAppBid,
    private val invokeOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val startTime: Long,
    private val context: Context,
    private val ssps: List<AdFormat>,
    private val useBidding: Boolean,
    private val price: Double,
    private val loadIndex: Int,
    private val retryCount: Int,
    private val adIndex: Int,
    private val isTest: Boolean,
    private val bidId: String,
    private val attempt: Int,
    private val loaderListener: ErrorLog2?
) : CrackleNewAdViewAdListener {

    /**
     * The caches are updated before any callback runs, so onLoadCallback already sees the ad
     * registered.
     */
    override fun onAdLoaded(crackleAd: CrackleAd) {
        CacheRegistry.add(adData, adId)
        FullScreenParallelCounter.remove(placementId)
        AdFrequencyCapper.record(adParams, adId)
        if (invokeOnLoad) onLoadCallback()
        // loadedFlag is set after onLoadCallback returns, so code that reads it inside the
        // callback still sees its earlier value.
        loadedFlag.set(true)
        AdStatsTracker.recordLoaded(startTime, invokeOnLoad, adData.b, adId)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // The entry is removed first, so the next loading step never finds this adId still
        // registered.
        CacheRegistry.remove(adData, adId)
        // adId "13" takes its own failure path; every other id goes through onUnifiedSspDone.
        if (adId == "13") {
            // This takes the same arguments, in the same order, as the onUnifiedSspDone call in
            // the other branch.
            AdLoadHelper.loadNextSsp(
                context, ssps, adData, placementId, useBidding, price,
                invokeOnLoad, onLoadCallback, loadIndex, retryCount, adIndex,
                adParams, isTest, bidId, attempt, loaderListener
            )
        } else {
            // With t equal to 1, onUnifiedSspFailed runs before onUnifiedSspDone and also receives
            // loadedFlag and adId.
            if (adData.t == 1) {
                CrackleAdLoader.loadHelper.onUnifiedSspFailed(
                    loadedFlag, adId, context, ssps, adData, placementId,
                    useBidding, price, invokeOnLoad, onLoadCallback,
                    loadIndex, retryCount, adIndex, adParams, isTest, bidId, attempt, loaderListener
                )
            }
            AdLoadHelper.onUnifiedSspDone(
                context, ssps, adData, placementId, useBidding, price,
                invokeOnLoad, onLoadCallback, loadIndex, retryCount, adIndex,
                adParams, isTest, bidId, attempt, loaderListener
            )
        }

        // This runs after either branch, so for t equal to 1 the flag ends up true even on the
        // "13" path. For other values of t, a failure leaves it unchanged.
        if (adData.t == 1) loadedFlag.set(true)
        AdStatsTracker.recordLoadTime(startTime, adData.b, adId)
    }

    override fun onAdClicked() {
        // Clicks are only recorded in AdStatsTracker. No listener is notified.
        AdStatsTracker.recordInHouseClick(context, adId, loaderListener)
    }

    /**
     * Impressions trigger no work for banners.
     */
    override fun onAdImpression() {
    }
}
