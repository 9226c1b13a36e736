/*
 * Callback that starts a new CrackleAdLoader unified waterfall for the captured ad units, with a
 * fresh id on each run and no received bid.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Starts a CrackleAdLoader load under a new timestamp id, with an empty bid
 * and the internal error.
 */
class LoadAdAction2(
    val context: Context,
    val adUnits: List<AdFormat>,
    val adConfig: AdUnitConfig,
    val enabled: Boolean,
    val price: Double,
    val retryCount: Int
) : () -> Unit {

    override fun invoke() {
        // Captured values fill only some slots: enabled goes where other callers pass the ssp flag
        // and price where they pass adSize. The banner flag is false and EmptyUnitAction is the
        // load callback. The remaining slots are the same fixed zeros, empty InAppBid, false and
        // internalError.
        CrackleAdLoader.loadHelper.loadUnifiedWaterfall(
            context,
            adUnits,
            adConfig,
            System.currentTimeMillis().toString(),
            enabled,
            price,
            false,
            EmptyUnitAction,
            0,
            0,
            InAppBid(),
            false,
            CrackleAdErrors.internalError,
            retryCount
        )
    }
}
