package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Passes each reward unchanged to the wrapped listener.
 */
class UserRewardForwarder(
    private val listener: CrackleUserRewardListener
) : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        listener.onUserRewarded(crackleReward)
    }
}
