package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

class InterstitialLoadAction2(
    private val context: Context,
    private val adConfig: AdUnitConfig,
    private val isTest: Boolean,
    private val bidFloor: Double,
    private val attempt: Int
) : () -> Unit {
    /**
     * Starts a fresh SSP-list load for an interstitial. The current time in milliseconds is the
     * caller tag, both request counters start at zero, and attempt is passed on as the attempt.
     */
    override fun invoke() {
        CrackleInterstitialAd.loader.loadNextSsp(
            context,
            adConfig,
            System.currentTimeMillis().toString(),
            isTest,
            bidFloor,
            false,
            NoOpUnitAction,
            0,
            0,
            InAppBid(),
            false,
            CrackleAdErrors.internalError,
            attempt
        )
    }
}
