/*
 * Accepts user-reward callbacks but takes no action on them.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardCheckListener : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
    }
}
