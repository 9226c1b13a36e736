/*
 * Each failure triggers one more tryLoadAdUnit call with the same fifteen values this action was
 * built with. The attempt value is not incremented here, so any limit on retries depends on
 * tryLoadAdUnit or on whoever builds this action.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * (AdsError) -> Unit — when a load fails, tries the interstitial ad unit again
 * with the captured arguments. The error itself is not passed on.
 */
class InterstitialRetryAction(
    private val context: Context,
    private val request: AdUnitConfig,
    private val adUnitId: String,
    private val loaded: Boolean,
    private val startTime: Double,
    private val notifyOnLoad: Boolean,
    private val callback: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val position: Int,
    private val bid: InAppBid,
    private val isRetry: Boolean,
    private val placementData: String,
    private val attempt: Int,
    private val errorLog: ErrorLog2?,
) : (AdsError) -> Unit {
    /**
     * Invoking the same instance twice issues two identical tryLoadAdUnit calls, because none of
     * the captured values change.
     */
    override fun invoke(p1: AdsError) {
        CrackleInterstitialAd.loader.tryLoadAdUnit(
            context, request, adUnitId, loaded, startTime,
            notifyOnLoad, callback, width, height, position,
            bid, isRetry, placementData, attempt, errorLog
        )
    }
}
