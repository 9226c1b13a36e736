/*
 * Relays the lifecycle events of an interstitial shown in a rewarded placement to a
 * CrackleNewAdListener and also grants a reward through a separate CrackleUserRewardListener. Each
 * SDK event maps to one listener call. A show failure is logged through CrackleMediationManager
 * with the owner's name and SDK version.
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

/**
 * Full-screen callback for an interstitial shown in a rewarded placement: rewards the user
 * when the ad is dismissed.
 */
class RewardedInterstitialCallback(
    private val listener: CrackleNewAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val owner: ZZS3,
    private val impressionAction: VoidCallback
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
        // The reward is a default CrackleReward granted on every dismissal, with no condition on
        // how the ad was watched. It follows onAdDismissed, so the listener learns of the
        // dismissal first.
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // The InterstitialInRewarded suffix separates this case in the logs from the plain
        // interstitial and rewarded callbacks.
        val description = "onAdFailedToShowFullScreenContentInterstitialInRewarded=$adError"
        CrackleMediationManager.logSspException(
            description,
            "ssp=s${owner.name}&core=1.2.7&sv=${owner.sdkVersion}&av=1.2.7.0"
        )
    }

    override fun onAdImpression() {
        // impressionAction runs before the listener's onAdImpression.
        impressionAction.invoke()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
