package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

class RewardedShowAction(
    private val context: Context,
    private val adSetting: AdUnitConfig,
    private val adUnitId: String,
    private val testMode: Boolean,
    private val floorPrice: Double,
    private val isDebugMode: Boolean,
    private val onLoadFailed: () -> Unit,
    private val openType: Int
) : () -> Unit {
    /**
     * Starts loadNextSsp from scratch: timeout and attempt are zero, an empty InAppBid goes with
     * false, and internalError is passed as the error.
     */
    override fun invoke() {
        CrackleRewardedAd.loader.loadNextSsp(
            context, adSetting, adUnitId, testMode, floorPrice,
            isDebugMode, onLoadFailed, 0, 0,
            InAppBid(), false, AdErrors.internalError, openType
        )
    }
}
