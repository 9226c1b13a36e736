package tech.jalvalor.ads

import callbacks.VoidCallback


import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class RewardedContentCallback(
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
     * The caller learns of the failure before it is reported. The report prefix marks it as
     * rewarded, which keeps it apart from the other formats.
     */
    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        listener.onAdFailedToShow(
            AdsError(
                error.code,
                error.message
            )
        )
        val info = "onAdFailedToShowFullScreenContentRewarded=$error"
        CrackleMediationManager.logSspException(
            info,
            "ssp=s${adapter.name}&core=1.2.7&sv=${adapter.sdkVersion}&av=1.2.7.0"
        )
    }

    override fun onAdImpression() {
        // onShown runs before the listener is told of the impression.
        onShown.invoke()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
