/*
 * Serves as the on-ready callback for a reward video load. When invoked with a delay, it tracks
 * revenue and queues the given handler and ad in CrackleMediationManager under AdFormat.R with
 * that delay.
 */
package tech.jalvalor.ads2

import util.RevenueTracker
import android.content.Context
import com.mbridge.msdk.out.MBRewardVideoHandler
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.s5.ZZS5 as ZZS12

class RewardVideoDelayedLoader(
    private val onRevenue: (Double) -> Unit,
    private val revenue: Double,
    private val context: Context,
    private val mintegral: ZZS12,
    private val handler: MBRewardVideoHandler,
    private val adUnitId: String,
    private val ad: CrackleAd
) : (Int) -> Unit {
    /**
     * Revenue is tracked before queueing, matching the deferred branches in the interstitial and
     * splash listeners.
     */
    override fun invoke(delay: Int) {
        RevenueTracker.track(revenue, 1000.0, onRevenue)
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            mintegral.name,
            AdFormat.R,
            handler,
            delay,
            adUnitId,
            ad,
            "",
            false
        )
    }
}
