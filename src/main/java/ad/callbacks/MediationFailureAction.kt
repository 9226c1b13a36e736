/*
 * Turns a failure callback that takes an AdsError into a retry. On invoke it calls
 * AdLoader2.tryLoadAd with every value captured at construction, in the same order. Every
 * invocation passes the same arguments, so only retryFlag can differ between calls, because that
 * AtomicBoolean is shared by reference.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import java.util.concurrent.atomic.AtomicBoolean

class MediationFailureAction(
    private val context: Context,
    private val fallbackList: List<AdFormat>,
    private val adConfig: AdUnitConfig,
    private val adUnit: String,
    private val isBidding: Boolean,
    private val bidFloor: Double,
    private val flag: Boolean,
    private val retryFlag: AtomicBoolean,
    private val onSuccessCallback: () -> Unit,
    private val onFailCallback: () -> Unit,
    private val priority: Int,
    private val index: Int,
    private val attempt: Int,
    private val adParams: InAppBid,
    private val isRetry: Boolean,
    private val networkName: String,
    private val totalCount: Int,
    private val viewHolder: ErrorLog2?
) : (AdsError) -> Unit {
    /**
     * The error value is not read.
     */
    override fun invoke(error: AdsError) {
        AdLoader2.tryLoadAd(
            context, fallbackList, adConfig, adUnit, isBidding, bidFloor, flag,
            retryFlag, onSuccessCallback, onFailCallback, priority, index, attempt,
            adParams, isRetry, networkName, totalCount, viewHolder
        )
    }
}
