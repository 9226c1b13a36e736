package ad.callbacks

import android.content.Context
import n7.r_2
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/** Helper lambda — SSP-specific load callback (AppOpenAd). */
internal class SspLoadCallbackA(val provider: r_2<*>, val adConfig: AdUnitConfig, val ssp: SSP, val context: Context, val placementId: String, val price: Double, val isTest: Boolean, val callback: () -> Unit, val priority: Int, val retryCount: Int, val timeoutMs: Int, val autoShow: Boolean, val adUnitId: String, val maxRetries: Int, val adResponseMeta: ErrorLog2, val isRewarded: Boolean) : (InAppBid) -> Unit {
    /**
     * Passes the bid's token and price, and the bid itself, to the app open loader. The provider's
     * list is cast to List<CurrentLog2>, and the last flag is always true.
     */
    override fun invoke(p0: InAppBid) { AppOpenAdLoader.loadFromSsp(adConfig, ssp, context, placementId, price, isTest, callback, priority, retryCount, timeoutMs, autoShow, adUnitId, maxRetries, adResponseMeta, isRewarded, p0.i, p0.p, p0, provider.i() as List<CurrentLog2>, true) }
}
