package ad.callbacks

import android.content.Context
import ad.cache.AdFrequencyCapper
import ad.cache.AdStatsTracker
import ad.cache.CacheRegistry
import ad.cache.FullScreenParallelCounter
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Listener for an ad view load: updates the cache state and stats, and on
 * failure goes on to the next SSP and/or schedules a retry.
 */
class AdViewListener(
    private val adUnitId: String,
    private val request: AdUnitConfig,
    private val requestId: String,
    private val bid: InAppBid,
    private val loaded: Boolean,
    private val onLoaded: () -> Unit,
    private val midPoint: AtomicBoolean,
    private val startTimeMs: Long,
    private val context: Context,
    private val isPreload: Boolean,
    private val startTime: Double,
    private val attempt: Int,
    private val sspIndex: Int,
    private val height: Int,
    private val mainAdView: Boolean,
    private val autoReloadInterval: String,
    private val width: Int,
) : CrackleNewAdViewAdListener {

    override fun onAdLoaded(p1: CrackleAd) {
        // Success updates the cache, clears this request's parallel-load entry and records the bid
        // for frequency capping before any callback runs.
        CacheRegistry.add(request, adUnitId)
        FullScreenParallelCounter.remove(requestId)
        AdFrequencyCapper.record(bid, adUnitId)
        // onLoaded runs only if loaded was true at construction.
        if (loaded) {
            onLoaded.invoke()
        }
        // midPoint is set on every success but, on failure, only for type 1 requests.
        midPoint.set(true)
        AdStatsTracker.recordLoaded(startTimeMs, loaded, request.b, adUnitId)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        CacheRegistry.remove(request, adUnitId)
        // Type 1 requests move on to the next SSP before the retry check. Other types only get the
        // retry check.
        if (request.t == 1) {
            CrackleAdLoader.adRequestHelper.retryWithNextSsp(
                midPoint, adUnitId, context, request,
                requestId, isPreload, startTime, loaded, onLoaded,
                attempt, sspIndex, height, bid, mainAdView, autoReloadInterval, width,
            )
        }
        // This runs for every request type, including after retryWithNextSsp.
        CrackleAdLoader.adRequestHelper.checkAndScheduleRetry(
            context, request, requestId, isPreload, startTime,
            loaded, onLoaded, width, height,
        )
        // For type 1, midPoint is set only after both the next-SSP call and the retry check have
        // returned.
        if (request.t == 1) {
            midPoint.set(true)
        }
        // Failure records load time, while success calls recordLoaded instead.
        AdStatsTracker.recordLoadTime(startTimeMs, request.b, adUnitId)
    }

    override fun onAdImpression() {
        // no-op
    }

    override fun onAdClicked() {
        // Clicks are recorded with null as the third argument.
        AdStatsTracker.recordInHouseClick(context, adUnitId, null)
    }
}
