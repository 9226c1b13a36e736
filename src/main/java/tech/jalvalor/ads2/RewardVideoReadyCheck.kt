/*
 * Exposes a reward video handler's isReady flag as a no-argument Boolean function.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBRewardVideoHandler

class RewardVideoReadyCheck(
    private val handler: MBRewardVideoHandler
) : () -> Boolean {
    override fun invoke(): Boolean = handler.isReady
}
