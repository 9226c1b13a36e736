/*
 * Tracks revenue for the fixed price when invoked, then enqueues the splash handler with the
 * mediation manager. The handler is paired with its placement in a list and filed under the RI
 * format and the given ad unit.
 */
package tech.jalvalor.ads2

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.s5.ZZS5
import util.RevenueTracker

class FallbackShowCallback(
    private val revenueCallback: (Double) -> Unit,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val handler: MBSplashHandler,
    private val placement: String,
    private val adUnit: String,
    private val ad: CrackleAd,
) : (Int) -> Unit {
    override fun invoke(adTimeout: Int) {
        RevenueTracker.track(price, 1000.0, revenueCallback)
        // The adTimeout passed to invoke is used directly, with no fallback to a default value.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            adapter.name,
            AdFormat.RI,
            listOf(handler, placement),
            adTimeout,
            adUnit,
            ad,
            "",
            true
        )
    }
}
