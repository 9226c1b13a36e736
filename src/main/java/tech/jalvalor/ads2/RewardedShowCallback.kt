/*
 * Callable that takes an Int, tracks revenue for bidPrice and then queues the rewarded handler
 * with CrackleMediationManager under AdFormat.R. The Int is passed through as the timeout argument
 * of enqueueAd, so its value comes from the caller. The impression id is empty and the last flag
 * is false. No listener is notified here.
 */
package tech.jalvalor.ads2

import util.RevenueTracker
import android.content.Context
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.s5.ZZS5

class RewardedShowCallback(
    private val revenueCallback: (Double) -> Unit,
    private val bidPrice: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val handler: MBBidRewardVideoHandler,
    private val adUnitId: String,
    private val ad: CrackleAd
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        RevenueTracker.track(
            bidPrice, 1000.0, revenueCallback
        )
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
            handler,
            value,
            adUnitId,
            ad,
            "",
            false
        )
    }
}
