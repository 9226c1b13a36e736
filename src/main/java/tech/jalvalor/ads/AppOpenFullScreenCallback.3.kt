package tech.jalvalor.ads

import callbacks.VoidCallback
import app.adloader.AdErrorDescriber
import app.adloader.ErrorReporter
import app.adloader.SdkLogPrefixBuilder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * Full-screen callback for app-open ads: forwards events to the listener and reports show
 * failures.
 */
class AppOpenFullScreenCallback(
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
        // The listener is told before the report is built, so a failure while logging cannot
        // suppress it.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val description = AdErrorDescriber.describe(adError, StringBuilder("onAdFailedToShowFullScreenContentAppOpen="))
        // The prefix combines manager with fixed core and adapter version strings, the same
        // literals every full-screen callback uses.
        ErrorReporter.reportError(
            SdkLogPrefixBuilder.build(manager, StringBuilder("ssp=s"), "&core=1.2.7&sv="),
            "&av=1.2.7.0",
            CrackleMediationManager,
            description
        )
    }

    override fun onAdImpression() {
        // impressionAction runs before the listener hears of the impression.
        impressionAction.invoke()
        listener.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
