/*
 * Forwards full-screen events of a rewarded interstitial to a CrackleNewAdListener. Here the
 * adapter is typed as SSP and supplies name and sdkVersion for the failure log tag. On an
 * impression, onImpression runs before the listener. A failure to show is reported and then logged
 * through CrackleMediationManager.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback


import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

internal class RewardedInterstitialFullScreenCallback(
    private val listener: CrackleNewAdListener,
    private val adapter: SSP,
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
        // The listener hears of the failure before the exception log is written.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val failure = "onAdFailedToShowFullScreenContentRewardedInterstitial=$adError"
        CrackleMediationManager.logSspException(
            failure,
            "ssp=s${adapter.name}&core=1.2.7&sv=${adapter.sdkVersion}&av=1.2.7.0"
        )
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }
}
