/*
 * Wraps one fixed native-waterfall request as a no-argument callback; each call hands the captured
 * values to the shared load helper with zero counters, the internal-error code and the priority
 * last.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/** Starts an ad load through the CrackleAdLoader helper with default bid info. */
class InvokeWaterfallLoader(
    private val context: Context,
    private val request: AdUnitConfig,
    private val adUnitId: String,
    private val testMode: Boolean,
    private val ratio: Double,
    private val enabled: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int,
) : () -> Unit {
    override fun invoke() {
        // Each call builds a new InAppBid, so no bid state carries over between invocations.
        CrackleAdLoader.loadHelper.loadNativeWaterfall(
            context, request, adUnitId, testMode, ratio, enabled,
            onLoaded, 0, 0, InAppBid(), false,
            CrackleAdErrors.internalError, priority,
        )
    }
}
