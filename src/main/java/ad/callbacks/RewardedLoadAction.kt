/*
 * Wraps a rewarded preload as a no-argument callback that asks the shared rewarded loader for its
 * next SSP with the captured context, config, test flag, price and priority.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/** Starts a rewarded SSP load with default bid info. */
class RewardedPreloadAction(
    private val context: Context,
    private val request: AdUnitConfig,
    private val testMode: Boolean,
    private val ratio: Double,
    private val priority: Int,
) : () -> Unit {
    override fun invoke() {
        // The completion callback is NoOpUnitAction, so nothing is notified through this path when
        // the load finishes.
        CrackleRewardedAd.loader.loadNextSsp(
            context, request, System.currentTimeMillis().toString(),
            testMode, ratio, false, NoOpUnitAction,
            0, 0, InAppBid(), false,
            CrackleAdErrors.internalError, priority,
        )
    }
}
