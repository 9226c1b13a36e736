package ad.callbacks

import ad.cache.AdCache
import ad.cache.AdFrequencyCapper
import ad.cache.AdStatsTracker
import ad.cache.CacheRegistry
import ad.cache.FrequencyCapManager
import ad.cache.FullScreenParallelCounter
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * Per-request listener for a rewarded ad. It forwards user events to both the legacy and the new
 * listener, and starts reloads and retries itself.
 */
class RewardedAdListener(
    private val adUnitId: String,
    private val adConfig: AdUnitConfig,
    private val requestId: String,
    private val adParams: InAppBid,
    private val notifyOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val startTime: Long,
    private val context: Context,
    private val isBidding: Boolean,
    private val bidFloor: Double,
    private val priority: Int,
    private val index: Int,
    private val attempt: Int,
    private val isRetry: Boolean,
    private val networkName: String,
    private val totalCount: Int,
    private val viewHolder: ErrorLog2,
    private val legacyListener: CrackleAdListener?,
    private val listener: CrackleNewAdListener?
) : CrackleNewAdListener {

    override fun onAdClicked() {
        MainThreadRunner.runOnMainThread { notifyClicked(legacyListener, listener) }
        // Click stats are recorded on the calling thread. Only the listener notification is posted
        // to the main thread.
        AdStatsTracker.recordInHouseClick(context, adUnitId, viewHolder)
    }

    override fun onAdDismissed() {
        // After dismissal, a replacement ad is loaded only if caching applies to this config.
        if (AdCache.shouldCacheAd(adConfig, false)) {
            CrackleRewardedAd.loader.loadRewardedAd(context, adConfig, requestId, isBidding, bidFloor)
        }
        MainThreadRunner.runOnMainThread { notifyDismissed(legacyListener, listener) }
    }

    override fun onAdDisplayed() {
        // Each display is recorded with FrequencyCapManager under l and b before listeners are
        // notified.
        FrequencyCapManager.recordRequest(adConfig.l, adConfig.b)
        MainThreadRunner.runOnMainThread { notifyDisplayed(legacyListener, listener) }
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Unregistering happens before any retry, so the next attempt starts with this unit
        // unregistered.
        CacheRegistry.remove(adConfig, adUnitId)
        when {
            // Unit "13" goes straight to requestAd and skips the cap-checked load.
            adUnitId == "13" -> {
                CrackleRewardedAd.loader.requestAd(context, adConfig, requestId, isBidding, bidFloor, notifyOnLoad, onLoadCallback, priority, index, attempt, adParams, isRetry, networkName, totalCount, viewHolder)
            }
            adConfig.t == 1 -> {
                // When t is 1, the SSP failure is handled before the cap-checked load is started.
                CrackleRewardedAd.loader.handleSspFailure(loadedFlag, adUnitId, context, adConfig, requestId, isBidding, bidFloor, notifyOnLoad, onLoadCallback, priority, index, attempt, adParams, isRetry, networkName, totalCount, viewHolder)
                CrackleRewardedAd.loader.loadWithCapCheck(context, adConfig, requestId, isBidding, bidFloor, notifyOnLoad, onLoadCallback, priority, index, attempt, adParams, isRetry, networkName, totalCount, viewHolder)
            }
            else -> {
                CrackleRewardedAd.loader.loadWithCapCheck(context, adConfig, requestId, isBidding, bidFloor, notifyOnLoad, onLoadCallback, priority, index, attempt, adParams, isRetry, networkName, totalCount, viewHolder)
            }
        }
        // When t is 1, the loaded flag is set even on failure, after the next load has been
        // started.
        if (adConfig.t == 1) loadedFlag.set(true)
        AdStatsTracker.recordLoadTime(startTime, adConfig.b, adUnitId)
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // A failed show also triggers a reload when caching applies, the same as dismissal.
        if (AdCache.shouldCacheAd(adConfig, false)) {
            CrackleRewardedAd.loader.loadRewardedAd(context, adConfig, requestId, isBidding, bidFloor)
        }
        MainThreadRunner.runOnMainThread { notifyFailedToShow(legacyListener, adsError, listener) }
    }

    override fun onAdImpression() {
        // Impressions go only to the new listener. The legacy listener gets no impression call.
        MainThreadRunner.runOnMainThread { notifyImpression(listener) }
    }

    override fun onAdLoaded(revenue: Double) {
        CacheRegistry.add(adConfig, adUnitId)
        FullScreenParallelCounter.remove(requestId)
        AdFrequencyCapper.record(adParams, adUnitId)
        // The callback runs only when notifyOnLoad is true. The loaded flag is set afterwards in
        // either case.
        if (notifyOnLoad) {
            onLoadCallback.invoke()
        }
        loadedFlag.set(true)
        AdStatsTracker.recordLoaded(startTime, notifyOnLoad, adConfig.b, adUnitId)
    }

    companion object {
        /**
         * The legacy listener is always notified before the new one, and a null listener is
         * skipped.
         */
        private fun notifyClicked(legacy: CrackleAdListener?, newListener: CrackleNewAdListener?) {
            legacy?.onAdClicked()
            newListener?.onAdClicked()
        }
        private fun notifyDismissed(legacy: CrackleAdListener?, newListener: CrackleNewAdListener?) {
            legacy?.onAdDismissed()
            newListener?.onAdDismissed()
        }
        private fun notifyDisplayed(legacy: CrackleAdListener?, newListener: CrackleNewAdListener?) {
            legacy?.onAdDisplayed()
            newListener?.onAdDisplayed()
        }
        private fun notifyFailedToShow(legacy: CrackleAdListener?, err: AdsError, newListener: CrackleNewAdListener?) {
            legacy?.onAdFailedToShow(err)
            newListener?.onAdFailedToShow(err)
        }
        private fun notifyImpression(newListener: CrackleNewAdListener?) {
            newListener?.onAdImpression()
        }
    }
}
