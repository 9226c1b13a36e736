/*
 * Passes each reward event unchanged to the wrapped CrackleUserRewardListener, so a separate
 * listener instance can be handed wherever one is expected.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

internal class ForwardingUserRewardListener(
    private val listener: CrackleUserRewardListener,
) : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        listener.onUserRewarded(crackleReward)
    }
}
