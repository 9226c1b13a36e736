/*
 * Packs the inputs of a view-list ad load into a one-argument callback that, given an error,
 * restarts loadUnifiedWaterfall with every stored field and a fixed true flag.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Unlike AdViewErrorCallback it keeps no isLoading flag or onLoaded callback, and reward is a bid
 * fixed at construction rather than taken from the call.
 */
class AdViewLoadErrorCallback(
    private val context: Context,
    private val views: List<AdFormat>,
    private val adSetting: AdUnitConfig,
    private val adUnitId: String,
    private val testMode: Boolean,
    private val floorPrice: Double,
    private val isDebugMode: Boolean,
    private val onLoadFailed: () -> Unit,
    private val requestTimeout: Int,
    private val retryAttempt: Int,
    private val reward: InAppBid,
    private val openType: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // The unified waterfall, not the native one. The value must be an AdsError or the cast throws.
        CrackleAdLoader.loadHelper.loadUnifiedWaterfall(
            context, views, adSetting, adUnitId, testMode, floorPrice,
            isDebugMode, onLoadFailed, requestTimeout, retryAttempt,
            reward, true, value as AdsError, openType
        )
    }
}
