/*
 * Readiness probe that returns the rewarded handler's isBidReady on every call.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBBidRewardVideoHandler

class RewardedReadyCheck(private val handler: MBBidRewardVideoHandler) : () -> Boolean {
    override fun invoke(): Boolean {
        return handler.isBidReady
    }
}
