/*
 * Maps a rewarded ad's full-screen callbacks onto a CrackleNewAdListener, one event for each
 * callback. A show failure also goes to CrackleMediationManager's exception log, tagged with the
 * SSP name and SDK version. The supplied impression callback runs ahead of the listener's
 * onAdImpression.
 */
package tech.jalvalor.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class RewardedFullScreenCallback(
    val listener: CrackleNewAdListener,
    val adMobSsp: SSP,
    val onImpression: () -> Unit,
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        listener.onAdFailedToShow(AdsError(p0.code,p0.message))
        // The failure is reported to the listener before it is logged, and the log text carries
        // the AdError's full string form under a rewarded-specific key.
        val description = "onAdFailedToShowFullScreenContentRewarded=$p0"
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
