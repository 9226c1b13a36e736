/*
 * Relays the lifecycle events of a shown rewarded ad to a CrackleNewAdListener, with each SDK
 * event mapped to one listener call. A show failure is both reported to the listener and logged
 * through CrackleMediationManager, with a description naming the rewarded format and a tag
 * carrying the manager's name and SDK version.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * Full-screen callback for rewarded ads: forwards events to the listener and reports show
 * failures.
 */
class RewardedFullScreenCallback(
    private val listener: CrackleNewAdListener,
    private val manager: ZZS3,
    private val impressionAction: VoidCallback
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // The Rewarded suffix separates this failure in the logs from the other full-screen
        // formats.
        val description = "onAdFailedToShowFullScreenContentRewarded=$adError"
        CrackleMediationManager.logSspException(
            description,
            "ssp=s${manager.name}&core=1.2.7&sv=${manager.sdkVersion}&av=1.2.7.0"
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
