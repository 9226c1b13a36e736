/*
 * Bridges a failed rewarded-interstitial request back into the shared loader: on any AdsError it
 * calls onParallelRequestFinished with the full parameter set captured at construction, in the
 * same order.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid

/** Rewarded interstitial error callback — runs the load again with the captured parameters. */
class InterstitialFailureAction(
    private val context: Context,
    private val request: AdUnitConfig,
    private val adUnitId: String,
    private val testMode: Boolean,
    private val ratio: Double,
    private val enabled: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int,
    private val retries: Int,
    private val attempts: Int,
    private val cacheSettings: InAppBid,
    private val verbose: Boolean,
    private val placement: String,
    private val limit: Int,
    private val listener: ErrorLog2?,
) : (AdsError) -> Unit {
    /**
     * The error argument is unused and no counter is advanced here, so onParallelRequestFinished
     * receives exactly the values captured when this handler was created.
     */
    override fun invoke(error: AdsError) {
        CrackleRewardedInterstitialAd.loader.onParallelRequestFinished(
            context, request, adUnitId, testMode, ratio, enabled,
            onLoaded, priority, retries, attempts, cacheSettings,
            verbose, placement, limit, listener,
        )
    }
}
