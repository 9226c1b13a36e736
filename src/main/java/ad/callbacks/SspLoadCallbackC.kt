package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/** Helper lambda — SSP-specific load callback. */
internal class SspLoadCallbackC(val provider: Pair<List<String>, *>, val adConfig: AdUnitConfig, val ssp: SSP, val context: Context, val placementId: String, val isTest: Boolean, val price: Double, val autoShow: Boolean, val callback: () -> Unit, val priority: Int, val retryCount: Int, val timeoutMs: Int, val isRewarded: Boolean, val adUnitId: String, val maxRetries: Int) : (InAppBid) -> Unit {
    /**
     * Hands the bid's ad unit id and price to the native ad loader. Unlike the other SSP callbacks,
     * it passes no ErrorLog2. The provider's first list (the status list) goes along as extras.
     */
    override fun invoke(p0: InAppBid) { AdLoadHelper.loadNativeSspRequest(adConfig, ssp, context, placementId, isTest, price, autoShow, callback, priority, retryCount, timeoutMs, isRewarded, adUnitId, maxRetries, p0.i, p0.p, p0, provider.first, true) }
}
