/*
 * Runs once a deferred splash ad is ready. It tracks revenue at a fixed price of 1000.0, then
 * enqueues the handler with CrackleMediationManager as an RI-format add-on ad with an empty
 * requestId. The order is the reverse of SplashLoadCallback's ready path, which enqueues first and
 * tracks afterward.
 */
package tech.jalvalor.ads2

import util.RevenueTracker

import android.content.Context

import com.mbridge.msdk.out.MBSplashHandler

import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class SplashShowAction(
    private val revenueCallback: (Double) -> Unit,
    private val revenue: Double,
    private val context: Context,
    private val owner: ZZS12,
    private val handler: MBSplashHandler,
    private val adUnitId: String,
    private val ad: CrackleAd,
) : (Int) -> Unit {
    /**
     * timeoutSeconds is passed unchanged as expiryMinutes, so the value is not converted here.
     */
    override fun invoke(timeoutSeconds: Int) {
        RevenueTracker.track(revenue = revenue, price = 1000.0, revenueCallback)
        CrackleMediationManager.enqueueAd(
            context = context.applicationContext,
            sspName = owner.name,
            adFormat = AdFormat.RI,
            ad = handler,
            expiryMinutes = timeoutSeconds,
            adUnitId = adUnitId,
            crackleAd = ad,
            requestId = "",
            isAddOnFormat = true,
        )
    }
}
