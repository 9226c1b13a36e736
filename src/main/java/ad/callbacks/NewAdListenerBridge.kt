package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import ad.cache.AdCache
import ad.cache.AdFrequencyCapper
import ad.cache.AdStatsTracker
import ad.cache.CacheRegistry
import ad.cache.FrequencyCapManager
import ad.cache.FullScreenParallelCounter
import java.util.concurrent.atomic.AtomicBoolean

/** Forwards app open ad events to the listeners and handles reloads and fallbacks. */
internal class NewAdListenerBridge(val placementId: String, val adConfig: AdUnitConfig, val adUnitId: String, val adResponse: InAppBid, val autoShow: Boolean, val onLoaded: () -> Unit, val loadedFlag: AtomicBoolean, val startTimeMs: Long, val context: Context, val isRewarded: Boolean, val price: Double, val priority: Int, val retryCount: Int, val timeoutMs: Int, val isTest: Boolean, val sspName: String, val attempt: Int, val adResponseMeta: ErrorLog2, val adListener: CrackleAdListener?, val newAdListener: CrackleNewAdListener?) : CrackleNewAdListener {
    /**
     * When the config allows caching, a replacement ad load starts first. Listeners are then told
     * about the dismissal on the main thread.
     */
    override fun onAdDismissed() { if (AdCache.shouldCacheAd(adConfig, false)) { AppOpenAdLoader.loadAd(context, adConfig, adUnitId, isRewarded, price) }; MainThreadRunner.runOnMainThread { notifyDismissed(adListener, newAdListener) } }
    /**
     * A failed show follows the same rule as dismissal: it starts a fresh load when caching
     * applies.
     */
    override fun onAdFailedToShow(p0: AdsError) { if (AdCache.shouldCacheAd(adConfig, false)) { AppOpenAdLoader.loadAd(context, adConfig, adUnitId, isRewarded, price) }; MainThreadRunner.runOnMainThread { notifyFailedToShow(adListener, p0, newAdListener) } }
    override fun onAdImpression() { MainThreadRunner.runOnMainThread { notifyImpression(newAdListener) } }
    /**
     * The display is counted against the frequency cap before any listener hears of it.
     */
    override fun onAdDisplayed() { FrequencyCapManager.recordRequest(adConfig.l, adConfig.b); MainThreadRunner.runOnMainThread { notifyDisplayed(adListener, newAdListener) } }
    override fun onAdClicked() { MainThreadRunner.runOnMainThread { notifyClicked(adListener, newAdListener) }; AdStatsTracker.recordInHouseClick(context, placementId, adResponseMeta) }
    /**
     * Registers the ad in the cache and removes the pending ad unit entry. onLoaded fires only
     * when autoShow is set. loadedFlag is set after that, whether or not autoShow is on.
     */
    override fun onAdLoaded(p0: Double) { CacheRegistry.add(adConfig, placementId); FullScreenParallelCounter.remove(adUnitId); AdFrequencyCapper.record(adResponse, placementId); if (autoShow) { onLoaded() }; loadedFlag.set(true); AdStatsTracker.recordLoadSuccess(startTimeMs, autoShow, adConfig.b, placementId) }
    /**
     * Placement "13" goes straight to the SSP ad unit path. Other placements try a fallback SSP
     * when loadMode is 1, then retry. With loadMode 1, loadedFlag is set to true even though the
     * load failed.
     */
    override fun onAdFailedToLoad(p0: AdsError) { CacheRegistry.remove(adConfig, placementId); if (placementId == "13") { AppOpenAdLoader.loadFromSspAdUnit(context, adConfig, adUnitId, isRewarded, price, autoShow, onLoaded, priority, retryCount, timeoutMs, adResponse, isTest, sspName, attempt, adResponseMeta) } else { if (adConfig.t == 1) { CrackleAppOpenAd.loader.tryFallbackSsp(loadedFlag, placementId, context, adConfig, adUnitId, isRewarded, price, autoShow, onLoaded, priority, retryCount, timeoutMs, adResponse, isTest, sspName, attempt, adResponseMeta) }; AppOpenAdLoader.retryLoad(context, adConfig, adUnitId, isRewarded, price, autoShow, onLoaded, priority, retryCount, timeoutMs, adResponse, isTest, sspName, attempt, adResponseMeta) }; if (adConfig.t == 1) { loadedFlag.set(true) }; AdStatsTracker.recordLoadTime(startTimeMs, adConfig.b, placementId) }
    companion object { /** Notifies dismissed. */ private fun notifyDismissed(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) { adListener?.onAdDismissed(); newAdListener?.onAdDismissed() }
        /** Notifies failed to show. */ private fun notifyFailedToShow(adListener: CrackleAdListener?, p0: AdsError, newAdListener: CrackleNewAdListener?) { adListener?.onAdFailedToShow(p0); newAdListener?.onAdFailedToShow(p0) }
        /** Notifies clicked. */ private fun notifyClicked(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) { adListener?.onAdClicked(); newAdListener?.onAdClicked() }
        /** Notifies displayed. */ private fun notifyDisplayed(adListener: CrackleAdListener?, newAdListener: CrackleNewAdListener?) { adListener?.onAdDisplayed(); newAdListener?.onAdDisplayed() }
        /** Notifies impression. */ private fun notifyImpression(newAdListener: CrackleNewAdListener?) { newAdListener?.onAdImpression() } } }
