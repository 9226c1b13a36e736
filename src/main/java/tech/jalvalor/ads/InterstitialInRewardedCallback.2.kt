/*
 * Forwards the events of an interstitial that stands in for a rewarded ad to a
 * CrackleNewAdListener and also pays out the reward through a CrackleUserRewardListener. Clicks,
 * shows, impressions and show failures are relayed as in the other full-screen callbacks, and show
 * failures are also logged with the SSP name and SDK version. The reward is tied to dismissal, not
 * to any completion event.
 */
package tech.jalvalor.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class InterstitialInRewardedCallback(
    val listener: CrackleNewAdListener,
    val userRewardListener: CrackleUserRewardListener,
    val adMobSsp: ZZS20,
    val onImpression: () -> Unit,
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
        // The reward follows every dismissal, after onAdDismissed has been delivered, and it is a
        // default CrackleReward; nothing here checks how long the ad was watched.
        userRewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        listener.onAdFailedToShow(AdsError(p0.code,p0.message))
        val description = "onAdFailedToShowFullScreenContentInterstitialInRewarded=$p0"
        CrackleMediationManager.logSspException(
            description,
            "ssp=s${adMobSsp.name}&core=1.2.7&sv=${adMobSsp.sdkVersion}&av=1.2.7.0"
        )
    }

    override fun onAdImpression() {
        onImpression.invoke()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
