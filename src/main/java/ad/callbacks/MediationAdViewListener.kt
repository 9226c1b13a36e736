package ad.callbacks

import ad.cache.AdFrequencyCapper
import ad.cache.AdStatsTracker
import ad.cache.CacheRegistry
import ad.cache.FullScreenParallelCounter
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Per-request listener for a mediation ad view. It carries the full load state so that a failure
 * can continue the load with the same arguments.
 */
class MediationAdViewListener(
    private val adUnitId: String,
    private val adConfig: AdUnitConfig,
    private val adKey: String,
    private val adParams: InAppBid,
    private val notifyOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val startTime: Long,
    private val context: Context,
    private val fallbackList: List<SSP>?,
    private val isBidding: Boolean,
    private val floorPrice: Double,
    private val retryFlag: AtomicBoolean?,
    private val onFailCallback: () -> Unit,
    private val priority: Int,
    private val index: Int,
    private val attempt: Int,
    private val isRetry: Boolean,
    private val networkName: String,
    private val loadStep: Int,
    private val viewHolder: ErrorLog2
) : CrackleNewAdViewAdListener {

    override fun onAdClicked() {
        AdStatsTracker.recordInHouseClick(context, adUnitId, viewHolder)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Unregistering happens before any further load starts, so the next attempt begins with
        // this unit unregistered.
        CacheRegistry.remove(adConfig, adUnitId)
        when {
            // For unit "13" the load is handed to finishAdLoad instead of tryLoadAd.
            adUnitId == "13" -> {
                CrackleMediationAdView.loader.finishAdLoad(context, fallbackList, adConfig, adKey, isBidding, floorPrice, notifyOnLoad, retryFlag, onLoadCallback, onFailCallback, priority, index, attempt, adParams, isRetry, networkName, loadStep, viewHolder)
            }
            adConfig.t == 1 -> {
                // When t is 1, the SSP failure is handled first and the next load is tried
                // afterwards.
                CrackleMediationAdView.loader.handleSspFailure(loadedFlag, adUnitId, context, fallbackList, adConfig, adKey, isBidding, floorPrice, notifyOnLoad, retryFlag, onLoadCallback, onFailCallback, priority, index, attempt, adParams, isRetry, networkName, loadStep, viewHolder)
                CrackleMediationAdView.loader.tryLoadAd(context, fallbackList, adConfig, adKey, isBidding, floorPrice, notifyOnLoad, retryFlag, onLoadCallback, onFailCallback, priority, index, attempt, adParams, isRetry, networkName, loadStep, viewHolder)
            }
            else -> {
                CrackleMediationAdView.loader.tryLoadAd(context, fallbackList, adConfig, adKey, isBidding, floorPrice, notifyOnLoad, retryFlag, onLoadCallback, onFailCallback, priority, index, attempt, adParams, isRetry, networkName, loadStep, viewHolder)
            }
        }
        // When t is 1, the loaded flag is set on failure too, after the next load has already been
        // started.
        if (adConfig.t == 1) loadedFlag.set(true)
        // Load time is recorded on every failure path.
        AdStatsTracker.recordLoadTime(startTime, adConfig.b, adUnitId)
    }

    override fun onAdImpression() {}

    override fun onAdLoaded(crackleAd: CrackleAd) {
        CacheRegistry.add(adConfig, adUnitId)
        // Once loaded, this request is removed from the full-screen parallel counter for its key.
        FullScreenParallelCounter.remove(adKey)
        AdFrequencyCapper.record(adParams, adUnitId)
        // The callback runs only when notifyOnLoad is true. The flag below is set either way,
        // after the callback.
        if (notifyOnLoad) {
            onLoadCallback.invoke()
        }
        loadedFlag.set(true)
        AdStatsTracker.recordLoaded(startTime, notifyOnLoad, adConfig.b, adUnitId)
    }
}
