/*
 * Callback that reruns the shared CrackleAdLoader unified waterfall for the captured ad units and
 * settings, with no received bid.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Starts the CrackleAdLoader load with an empty bid and the internal error.
 */
class LoadAction(
    val context: Context,
    val adUnits: List<AdFormat>,
    val adConfig: AdUnitConfig,
    val adUnitId: String,
    val ssp: Boolean,
    val adSize: Double,
    val isBanner: Boolean,
    val onLoaded: () -> Unit,
    val attempt: Int
) : () -> Unit {

    override fun invoke() {
        // Arguments keep the order of the captured fields; the fixed part is two zeros, a new
        // empty InAppBid, false and internalError, so every run sends the same request again.
        CrackleAdLoader.loadHelper.loadUnifiedWaterfall(
            context, adUnits, adConfig, adUnitId, ssp, adSize, isBanner,
            onLoaded, 0, 0, InAppBid(), false, CrackleAdErrors.internalError, attempt
        )
    }
}
