/*
 * Handles an interstitial ad that stands in for a rewarded one. It forwards the ad's events to a
 * CrackleNewAdListener and grants the reward through a separate CrackleUserRewardListener. The
 * reward is tied to dismissal rather than to any earned-reward event, and a failed show is logged
 * with adapter details.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback


import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

class InterstitialInRewardedCallback(
    private val listener: CrackleNewAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val adapter: SSP,
    private val onShown: VoidCallback,
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
        // A default CrackleReward is granted on every dismissal, right after the dismissal is
        // reported. A failure to show never reaches this line, so it grants no reward.
        rewardListener.onUserRewarded(CrackleReward())
    }

    /**
     * No reward is granted here; only the error is reported and logged.
     */
    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        listener.onAdFailedToShow(
            AdsError(
                error.code,
                error.message
            )
        )
        val info = "onAdFailedToShowFullScreenContentInterstitialInRewarded=$error"
        CrackleMediationManager.logSspException(
            info,
            "ssp=s${adapter.name}&core=1.2.7&sv=${adapter.sdkVersion}&av=1.2.7.0"
        )
    }

    override fun onAdImpression() {
        // The onShown hook runs before the listener's impression callback.
        onShown.invoke()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
