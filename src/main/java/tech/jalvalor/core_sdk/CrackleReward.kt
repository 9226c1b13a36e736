package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** The reward a rewarded ad grants; one unit of an unnamed type unless the network says otherwise. */
@Keep
class CrackleReward(val amount: Int = 1, val type: String = "")
