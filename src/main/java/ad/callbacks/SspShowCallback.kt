/*
 * Resumes an SSP load through RewardedAdLoader.loadFromSsp when a bid arrives, passing the stored
 * request settings, the bid's i and p fields, the bid itself, bidsHolder.first and a final true.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Holds the same fields as SspLoadCallback and sends them in the same order; only the target
 * loader differs.
 */
class SspShowCallback(
    private val bidsHolder: Pair<List<String>, *>,
    private val adSetting: AdUnitConfig,
    private val ssp: SSP,
    private val context: Context,
    private val adUnitId: String,
    private val floorPrice: Double,
    private val testMode: Boolean,
    private val onLoadFailed: () -> Unit,
    private val requestTimeout: Int,
    private val retryAttempt: Int,
    private val maxRetry: Int,
    private val isDebugMode: Boolean,
    private val screen: String,
    private val openType: Int,
    private val adCallback: ErrorLog2?,
    private val isOpenBidding: Boolean
) : (Any?) -> Unit {
    /**
     * Only bidsHolder.first is read; its second element is ignored, and the bid is the only input
     * that varies between calls.
     */
    override fun invoke(value: Any?) {
        // The value must be an InAppBid or the cast throws. The smart cast makes token, price and
        // the bid itself come from one object.
        RewardedAdLoader.loadFromSsp(
            adSetting, ssp, context, adUnitId, floorPrice,
            testMode, onLoadFailed, requestTimeout, retryAttempt, maxRetry,
            isDebugMode, screen, openType, adCallback, isOpenBidding,
            (value as InAppBid).i,
            value.p,
            value,
            bidsHolder.first,
            true
        )
    }
}
