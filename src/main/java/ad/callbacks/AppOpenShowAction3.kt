/*
 * Callback that reruns the shared CrackleAppOpenAd waterfall with the captured request settings
 * and no received bid.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Starts the CrackleAppOpenAd load with an empty bid and the internal error.
 */
class AppOpenShowAction3(
    val context: Context,
    val adConfig: AdUnitConfig,
    val adUnitId: String,
    val ssp: Boolean,
    val adSize: Double,
    val isBanner: Boolean,
    val onLoaded: () -> Unit,
    val attempt: Int
) : () -> Unit {

    override fun invoke() {
        // Only the captured values differ between instances; the rest is fixed: two zeros, a new
        // empty InAppBid, false, and internalError as the error, ahead of the captured attempt
        // count.
        CrackleAppOpenAd.loader.loadWaterfall(
            context, adConfig, adUnitId, ssp, adSize, isBanner,
            onLoaded, 0, 0, InAppBid(), false, CrackleAdErrors.internalError, attempt
        )
    }
}
