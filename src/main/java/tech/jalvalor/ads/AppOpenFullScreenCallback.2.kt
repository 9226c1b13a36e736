/*
 * Forwards full-screen events of an app-open ad to a CrackleNewAdListener. On an impression,
 * onImpression runs before the listener hears of it. A failure to show is reported to the listener
 * first and then logged through CrackleMediationManager. The log carries a tag built from the
 * adapter's name and sdkVersion.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback


import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class AppOpenFullScreenCallback(
    private val listener: CrackleNewAdListener,
    private val adapter: ZZS23,
    private val onImpression: VoidCallback
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }

    override fun onAdImpression() {
        onImpression.invoke()
        listener.onAdImpression()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // The SDK error's code and message are copied into an AdsError, so the listener never sees
        // the Google AdError type.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val failure = "onAdFailedToShowFullScreenContentAppOpen=$adError"
        // The second argument embeds adapter.name after a literal s, plus adapter.sdkVersion and
        // fixed core values.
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
