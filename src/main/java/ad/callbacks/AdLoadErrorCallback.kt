/*
 * Turns a native-waterfall retry into a one-argument callback: every request parameter, the
 * failure callback and the earlier error are fixed when the object is built, and only the bid
 * comes from the call.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Retries a failed load through CrackleAdLoader.loadHelper, reusing the error and attempt count
 * captured at failure.
 */
class AdLoadErrorCallback(
    private val context: Context,
    private val adSetting: AdUnitConfig,
    private val adUnitId: String,
    private val testMode: Boolean,
    private val floorPrice: Double,
    private val isDebugMode: Boolean,
    private val onLoadFailed: () -> Unit,
    private val requestTimeout: Int,
    private val retryAttempt: Int,
    private val error: AdsError,
    private val openType: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // The argument must be an InAppBid or the cast throws; the flag after the bid is always
        // true here.
        CrackleAdLoader.loadHelper.loadNativeWaterfall(
            context, adSetting, adUnitId, testMode,
            floorPrice, isDebugMode, onLoadFailed, requestTimeout,
            retryAttempt, value as InAppBid, true,
            error, openType
        )
    }
}
