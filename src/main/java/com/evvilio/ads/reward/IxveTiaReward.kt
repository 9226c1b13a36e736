package com.evvilio.ads.reward

/** The reward handed to IxveTiaRewardedAdapterListener.onUserRewarded. */
abstract class IxveTiaReward {
    abstract fun getLabel(): String

    abstract fun getAmount(): Int
}
