/*
 * Forwards each user reward unchanged to the wrapped CrackleUserRewardListener, passing on the
 * same CrackleReward object.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

internal class UserRewardListener(
    private val listener: CrackleUserRewardListener
) : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        listener.onUserRewarded(crackleReward)
    }
}
