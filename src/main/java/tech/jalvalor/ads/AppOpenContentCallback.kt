/*
 * Forwards the full-screen events of an app-open ad to a CrackleNewAdListener, one listener call
 * per event. On impression the caller's onShown hook runs first, then the listener hears of it. A
 * failure to show is reported to the listener and also logged with the adapter's name and SDK
 * version.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback


import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class AppOpenContentCallback(
    private val listener: CrackleNewAdListener,
    private val adapter: SSP,
    private val onShown: VoidCallback,
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    /**
     * The ad SDK's code and message are copied into an AdsError, so the listener never sees the ad
     * SDK's error type.
     */
    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        listener.onAdFailedToShow(AdsError(error.code, error.message))
        val info = "onAdFailedToShowFullScreenContentAppOpen=$error"
        // The second argument is a query-style string; the literal "s" sits directly before the
        // adapter name.
        CrackleMediationManager.logSspException(
            info,
            "ssp=s${adapter.name}&core=1.2.7&sv=${adapter.sdkVersion}&av=1.2.7.0"
        )
    }

    override fun onAdImpression() {
        // Runs before listener.onAdImpression, so anything onShown records is already in place
        // when the listener reacts.
        onShown.invoke()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
