/*
 * Callback that takes a received InAppBid and feeds it back into the shared CrackleAdLoader
 * unified waterfall, along with the captured settings, counters and error.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Passes the received InAppBid on to the CrackleAdLoader load.
 */
class LoaderResultAction(
    val context: Context,
    val adUnits: List<AdFormat>,
    val adConfig: AdUnitConfig,
    val placement: String,
    val ssp: Boolean,
    val adSize: Double,
    val isBanner: Boolean,
    val onLoaded: () -> Unit,
    val sspName: Int,
    val options: Int,
    val error: AdsError,
    val retryCount: Int
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        // A null argument, or one that is not an InAppBid, makes this cast throw before any load
        // starts.
        val inAppBid = p1 as InAppBid
        // Unlike the no-bid callbacks, this passes the received bid and true in the flag slot, and
        // passes the captured sspName, options and error where they pass zeros and internalError.
        CrackleAdLoader.loadHelper.loadUnifiedWaterfall(
            context, adUnits, adConfig, placement, ssp, adSize,
            isBanner, onLoaded, sspName, options, inAppBid, true, error, retryCount
        )
    }
}
