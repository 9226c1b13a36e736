package tech.jalvalor.ads2

import util.RevenueTracker

import android.content.Context

import com.mbridge.msdk.out.MBSplashHandler

import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager

/**
 * Runs as onReady for a deferred splash. It records revenue and then registers the handler with
 * the mediation manager.
 */
internal class SplashShowAction(
    private val revenueCallback: (Double) -> Unit,
    private val revenue: Double,
    private val context: Context,
    private val owner: ZZS12,
    private val handler: MBSplashHandler,
    private val adUnitId: String,
    private val ad: CrackleAd,
) : (Int) -> Unit {
    override fun invoke(timeoutSeconds: Int) {
        // Price is fixed at 1000.0, the same as in the immediate path of SplashLoadCallback.
        RevenueTracker.trackRevenue(revenue = revenue, price = 1000.0, revenueCallback)
        // timeoutSeconds comes from the invoker, not the constructor, so the deferred path uses
        // whatever renderWhenReady supplies.
        CrackleMediationManager.enqueueAd(
            context = context.applicationContext,
            callerName = owner.name,
            format = AdFormat.RI,
            adInstance = handler,
            timeoutSeconds = timeoutSeconds,
            placementId = adUnitId,
            crackleAd = ad,
            auctionId = "",
            isSASDK = true,
        )
    }
}
