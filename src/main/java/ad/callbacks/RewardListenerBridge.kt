/*
 * Wraps a nullable reward listener so each onUserRewarded call is handed to
 * MainThreadRunner.runOnMainThread before reaching it.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardListenerBridge(private val listener: CrackleUserRewardListener?) : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        MainThreadRunner.runOnMainThread {
            // With a null listener the posted block does nothing.
            listener?.onUserRewarded(crackleReward)
        }
    }
}
