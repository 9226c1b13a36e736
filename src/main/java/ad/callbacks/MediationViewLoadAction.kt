/*
 * Packages one mediation-view SSP request as a no-argument callback; each invocation sends the
 * captured context, formats, config, test flag and price to the shared mediation loader with fresh
 * default counters and bid.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid
import java.util.concurrent.atomic.AtomicBoolean

/** Starts a mediation view SSP load with default bid info. */
class MediationViewLoadAction(
    private val context: Context,
    private val providers: List<AdFormat>,
    private val request: AdUnitConfig,
    private val testMode: Boolean,
    private val ratio: Double,
    private val onLoaded: () -> Unit,
    private val priority: Int,
) : () -> Unit {
    override fun invoke() {
        // isFirstAdRequest gets a new AtomicBoolean(false) per call, so no flag is shared between
        // runs; completion goes to NoOpAction2 while the captured onLoaded is passed as refreshAd,
        // and priority becomes loopCount.
        CrackleMediationAdView.adLoader.loadSspAds(
            context, providers, request, System.currentTimeMillis().toString(),
            isTestAd = testMode,
            price = ratio,
            isLoadOnFailure = false,
            isFirstAdRequest = AtomicBoolean(false),
            onAdLoadCompleted = NoOpAction2,
            refreshAd = onLoaded,
            sspLoopCount = 0,
            retryCount = 0,
            crackleInAppBid = InAppBid(),
            isFromBidAd = false,
            adsError = CrackleAdErrors.internalError,
            loopCount = priority,
        )
    }
}
