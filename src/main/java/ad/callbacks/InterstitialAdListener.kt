/*
 * Handles an interstitial's whole lifecycle for one request. Load success and failure update
 * CacheRegistry, FullScreenParallelCounter, frequency data and AdStatsTracker, and failures pass
 * the request on through CrackleInterstitialAd.loader. Display, click, dismiss, show-failure and
 * impression events are posted to the main thread and forwarded to two optional listeners,
 * adListener and newAdListener. Dismissal and show failure may first start a fresh load, depending
 * on AdCache.shouldCacheAd. loadedFlag is shared with the caller and is only ever set to true
 * here.
 */
package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import ad.cache.AdCache
import ad.cache.AdFrequencyCapper
import ad.cache.AdStatsTracker
import ad.cache.CacheRegistry
import ad.cache.FrequencyCapManager
import ad.cache.FullScreenParallelCounter
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class InterstitialAdListener(
    private val adId: String,
    private val adData: AdUnitConfig,
    private val placementId: String,
    private val adParams: InAppBid,
    private val invokeOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val startTime: Long,
    private val context: Context,
    private val isBidding: Boolean,
    private val price: Double,
    private val loadIndex: Int,
    private val retryCount: Int,
    private val adIndex: Int,
    private val isTest: Boolean,
    private val bidId: String,
    private val attempt: Int,
    private val loaderListener: ErrorLog2?,
    private val adListener: CrackleAdListener?,
    private val newAdListener: CrackleNewAdListener?
) : CrackleNewAdListener {

    /**
     * The price parameter shadows the constructor's price inside this method.
     */
    override fun onAdLoaded(price: Double) {
        CacheRegistry.add(adData, adId)
        FullScreenParallelCounter.remove(placementId)
        AdFrequencyCapper.record(adParams, adId)
        // loadedFlag is set only after the optional callback returns, so the callback still sees
        // the flag's earlier value.
        if (invokeOnLoad) onLoadCallback.invoke()
        loadedFlag.set(true)
        AdStatsTracker.recordLoaded(startTime, invokeOnLoad, adData.b, adId)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // The cache entry is removed before any loader call, so a retry never finds this adId
        // still registered.
        CacheRegistry.remove(adData, adId)
        // adId "13" goes straight to requestAd. Every other id goes to tryLoadAdUnit, preceded by
        // handleSspFailure when t is 1.
        if (adId == "13") {
            CrackleInterstitialAd.loader.requestAd(
                context, adData, placementId, isBidding, price,
                invokeOnLoad, onLoadCallback, loadIndex, retryCount, adIndex,
                adParams, isTest, bidId, attempt, loaderListener
            )
        } else {
            if (adData.t == 1) {
                CrackleInterstitialAd.loader.handleSspFailure(
                    loadedFlag, adId, context, adData, placementId,
                    isBidding, price, invokeOnLoad, onLoadCallback,
                    loadIndex, retryCount, adIndex, adParams, isTest, bidId, attempt, loaderListener
                )
            }
            // This receives the same arguments in the same order as requestAd above.
            CrackleInterstitialAd.loader.tryLoadAdUnit(
                context, adData, placementId, isBidding, price,
                invokeOnLoad, onLoadCallback, loadIndex, retryCount, adIndex,
                adParams, isTest, bidId, attempt, loaderListener
            )
        }
        // This runs after either branch, so for t equal to 1 the flag is true even on the "13"
        // path.
        if (adData.t == 1) loadedFlag.set(true)
        // Load time is recorded for every failure, whichever branch ran.
        AdStatsTracker.recordLoadTime(startTime, adData.b, adId)
    }

    override fun onAdDisplayed() {
        // Frequency is recorded synchronously on the calling thread, so it is counted before the
        // posted notifications run.
        FrequencyCapManager.recordRequest(adData.l, adData.b)
        // Posting to the main thread means both listeners run there, whichever thread reported the
        // display.
        MainThreadRunner.runOnMainThread { notifyAdDisplayed(adListener, newAdListener) }
    }

    override fun onAdClicked() {
        MainThreadRunner.runOnMainThread { notifyAdClicked(adListener, newAdListener) }
        // The stats call is not posted, so it may finish before the listeners hear about the
        // click.
        AdStatsTracker.recordInHouseClick(context, adId, loaderListener)
    }

    override fun onAdDismissed() {
        // A dismissed ad is used up. A replacement is loaded only if the cache policy asks for
        // one, checked as a non-training request.
        if (AdCache.shouldCacheAd(adData, false)) {
            // The reload starts before listeners are told of the dismissal. It reuses this
            // request's config, placement, bidding flag and constructor price.
            CrackleInterstitialAd.loader.loadAd(context, adData, placementId, isBidding, price)
        }
        MainThreadRunner.runOnMainThread { notifyAdDismissed(adListener, newAdListener) }
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // Show failure follows the same reload rule as dismissal, checked with the same
        // non-training flag.
        if (AdCache.shouldCacheAd(adData, false)) {
            CrackleInterstitialAd.loader.loadAd(context, adData, placementId, isBidding, price)
        }
        // The error object is forwarded to both listeners unchanged.
        MainThreadRunner.runOnMainThread { notifyAdFailedToShow(adListener, adsError, newAdListener) }
    }

    override fun onAdImpression() {
        // Only newAdListener gets impressions, because CrackleAdListener is never called for them.
        MainThreadRunner.runOnMainThread { notifyAdImpression(newAdListener) }
    }

    /**
     * Each notify helper calls adListener before newAdListener and skips either one if it is null.
     */
    private fun notifyAdDisplayed(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) {
        adListener?.onAdDisplayed()
        newAdListener?.onAdDisplayed()
    }

    private fun notifyAdClicked(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) {
        adListener?.onAdClicked()
        newAdListener?.onAdClicked()
    }

    private fun notifyAdDismissed(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) {
        adListener?.onAdDismissed()
        newAdListener?.onAdDismissed()
    }

    private fun notifyAdFailedToShow(
        adListener: CrackleAdListener?,
        error: AdsError,
        newAdListener: CrackleNewAdListener?
    ) {
        adListener?.onAdFailedToShow(error)
        newAdListener?.onAdFailedToShow(error)
    }

    private fun notifyAdImpression(newAdListener: CrackleNewAdListener?) {
        newAdListener?.onAdImpression()
    }
}
