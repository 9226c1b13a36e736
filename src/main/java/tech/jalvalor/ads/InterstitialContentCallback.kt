/*
 * Relays the full-screen events of an interstitial ad to a CrackleNewAdListener. Clicks,
 * dismissal, display and impression map one to one onto listener calls. Impressions also fire the
 * onShown hook first, and a show failure is logged with the adapter's name and SDK version.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback


import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class InterstitialContentCallback(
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

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        // The listener is told before the failure is logged, so it still hears of it even if
        // logging runs into trouble.
        listener.onAdFailedToShow(AdsError(error.code, error.message))
        CrackleMediationManager.logSspException(
            "onAdFailedToShowFullScreenContentInterstitial=$error",
            "ssp=s${adapter.name}&core=1.2.7&sv=${adapter.sdkVersion}&av=1.2.7.0"
        )
    }

    override fun onAdImpression() {
        // The hook fires before the listener so that shared state is updated first.
        onShown.invoke()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
