/*
 * Accepts reward callbacks and ignores them, since onUserRewarded has an empty body.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class NoOpUserRewardListener : CrackleUserRewardListener{
    override fun onUserRewarded(crackleReward: CrackleReward) {

    }
}
