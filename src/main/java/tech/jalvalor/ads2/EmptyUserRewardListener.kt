/*
 * Accepts reward callbacks and ignores them, for callers that need a CrackleUserRewardListener
 * without reward handling.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

internal class EmptyUserRewardListener : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) = Unit
}
