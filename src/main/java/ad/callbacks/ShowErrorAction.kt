/*
 * Callback that takes an AdsError and reruns the shared CrackleRewardedInterstitialAd waterfall
 * with it, keeping the captured settings, counters and bid.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Passes the received AdsError on to the CrackleRewardedInterstitialAd load.
 */
class ShowErrorAction(
    val context: Context,
    val adConfig: AdUnitConfig,
    val adUnitId: String,
    val ssp: Boolean,
    val adSize: Double,
    val isBanner: Boolean,
    val onLoaded: () -> Unit,
    val placement: Int,
    val sspName: Int,
    val options: InAppBid,
    val retryCount: Int
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        // A null argument, or one that is not an AdsError, makes this cast throw before the
        // waterfall is called.
        val adsError = p1 as AdsError
        // This differs from the no-bid callbacks: the captured placement, sspName and InAppBid
        // replace the zeros and empty bid, true replaces false, and the received error replaces
        // internalError.
        CrackleRewardedInterstitialAd.loader.loadWaterfall(
            context, adConfig, adUnitId, ssp, adSize, isBanner,
            onLoaded, placement, sspName, options, true, adsError, retryCount
        )
    }
}
