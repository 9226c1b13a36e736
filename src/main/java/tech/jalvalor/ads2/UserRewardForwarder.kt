/*
 * Passes every reward callback unchanged to the wrapped listener, with no filtering, duplicate
 * checks or thread switching.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class UserRewardForwarder(listener: CrackleUserRewardListener) :
    CrackleUserRewardListener {
    private val listener = listener
    override fun onUserRewarded(crackleReward: CrackleReward) {
        listener.onUserRewarded(crackleReward)
    }
}
