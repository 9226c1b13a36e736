/*
 * Resumes the rewarded interstitial waterfall once a bid is delivered. The received bid is
 * inserted after width and height, followed by a fixed true flag, then the captured sdkInfo and
 * attempt.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * (InAppBid) -> Unit — goes on to the next SSP with the received bid.
 */
class RewardedInterstitialLoadAction(
    private val context: Context,
    private val request: AdUnitConfig,
    private val adUnitId: String,
    private val loaded: Boolean,
    private val startTime: Double,
    private val notifyOnLoad: Boolean,
    private val callback: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val sdkInfo: AdsError,
    private val attempt: Int,
) : (InAppBid) -> Unit {
    override fun invoke(p1: InAppBid) {
        // attempt is passed as captured, so this action does not advance the attempt count itself.
        CrackleRewardedInterstitialAd.loader.loadWaterfall(
            context, request, adUnitId, loaded, startTime,
            notifyOnLoad, callback, width, height,
            p1, true, sdkInfo, attempt
        )
    }
}
