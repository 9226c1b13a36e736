package ad.callbacks

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * CrackleUserRewardListener wrapper that passes onUserRewarded on to the
 * wrapped listener, if there is one, on the main thread.
 */
class MainThreadRewardListener(private val adapter: CrackleUserRewardListener?) : CrackleUserRewardListener {

    override fun onUserRewarded(crackleReward: CrackleReward) {
        // The reward is handed to the main-thread runner even when adapter is null. In that case
        // the posted work does nothing.
        MainThreadRunner.runOnMainThread { dispatchReward(adapter, crackleReward) }
    }

    companion object {
        @JvmStatic
        fun dispatchReward(adapter: CrackleUserRewardListener?, crackleReward: CrackleReward) {
            // With a null adapter the reward is dropped without any error.
            adapter?.onUserRewarded(crackleReward)
        }
    }
}
