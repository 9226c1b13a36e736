package tech.jalvalor.altenia.data

import androidx.annotation.Keep

/** The reward a rewarded ad grants, e.g. CrackleReward(1, "crackle-reward"). */
@Keep
data class CrackleReward(
    val amount: Int,
    val label: String
)
