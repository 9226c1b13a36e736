package tech.jalvalor.core_sdk.listener

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.CrackleReward

/** Told when the user has earned the reward of a rewarded ad. */
@Keep
fun interface CrackleUserRewardListener {
    fun onUserRewarded(crackleReward: CrackleReward)
}
