/*
 * Cleanup callable for a rewarded handler: it resets ZZS5.isRewardedAdCalled, then clears the
 * handler's video cache.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.s5.ZZS5

class RewardedCleanup(private val handler: MBBidRewardVideoHandler) : () -> Unit {
    override fun invoke() {
        ZZS5.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
    }
}
