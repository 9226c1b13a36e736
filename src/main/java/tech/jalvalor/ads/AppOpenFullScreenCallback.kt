/*
 * Forwards the full-screen lifecycle of an app-open ad that is being shown to a
 * CrackleNewAdListener. A show failure is reported to the listener and also logged through
 * CrackleMediationManager, tagged with the SSP's name and SDK version. An impression runs the
 * supplied callback first and then notifies the listener.
 */
package tech.jalvalor.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class AppOpenFullScreenCallback(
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

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(AdsError(adError.code,adError.message))
        val description = "onAdFailedToShowFullScreenContentAppOpen=$adError"
        // The tag puts the letter s in front of the SSP name, so an SSP named X is logged as
        // ssp=sX, followed by fixed core and av values.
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
