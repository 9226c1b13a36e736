/*
 * Shows an interstitial on behalf of a rewarded placement and forwards its full-screen events to a
 * CrackleNewAdListener. On dismissal it also grants a reward through CrackleUserRewardListener. A
 * failure to show is reported and logged with a tag built from the adapter's name and sdkVersion.
 * When a show fails, no reward is granted.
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

internal class InterstitialInRewardedCallback(
    private val listener: CrackleNewAdListener,
    private val userRewardListener: CrackleUserRewardListener,
    private val adapter: ZZS23,
    private val onImpression: VoidCallback,
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }

    override fun onAdImpression() {
        onImpression.invoke()
        listener.onAdImpression()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val failure = "onAdFailedToShowFullScreenContentInterstitialInRewarded=$adError"
        CrackleMediationManager.logSspException(
            failure,
            "ssp=s${adapter.name}&core=1.2.7&sv=${adapter.sdkVersion}&av=1.2.7.0"
        )
    }

    /**
     * The reward comes only from dismissal, since an interstitial has no earned-reward event.
     * Dismissal is announced first, then a default CrackleReward is granted. The reward is given
     * however long the ad stayed on screen.
     */
    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
        userRewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }
}
