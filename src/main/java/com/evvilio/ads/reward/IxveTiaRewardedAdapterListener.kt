package com.evvilio.ads.reward

import com.evvilio.adapter.listener.IxveTiaAdapterError

/** Receives the events of one rewarded load and show, and the reward. */
interface IxveTiaRewardedAdapterListener {
    fun onRewardedAdLoaded()

    fun onRewardedAdLoadFailed(error: IxveTiaAdapterError)

    fun onRewardedAdDisplayed()

    fun onRewardedAdDisplayFailed(error: IxveTiaAdapterError)

    fun onRewardedAdClicked()

    fun onRewardedAdHidden()

    fun onUserRewarded(reward: IxveTiaReward)
}
