package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

class AppOpenLoadAction(
    private val context: Context,
    private val adConfig: AdUnitConfig,
    private val isTest: Boolean,
    private val bidFloor: Double,
    private val attempt: Int
) : () -> Unit {
    /**
     * Starts a fresh waterfall load. The current time in milliseconds is the caller tag, both
     * request counters start at zero, and the retry attempt number is passed as the attempt.
     */
    override fun invoke() {
        CrackleAppOpenAd.loader.loadWaterfall(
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
            attempt,
        )
    }
}
