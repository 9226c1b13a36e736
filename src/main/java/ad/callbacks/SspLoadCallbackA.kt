package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/** Helper lambda — SSP-specific load callback (AppOpenAd). */
internal class SspLoadCallbackA(val provider: Pair<List<String>, *>, val adConfig: AdUnitConfig, val ssp: SSP, val context: Context, val placementId: String, val price: Double, val isTest: Boolean, val callback: () -> Unit, val priority: Int, val retryCount: Int, val timeoutMs: Int, val autoShow: Boolean, val adUnitId: String, val maxRetries: Int, val adResponseMeta: ErrorLog2?, val isRewarded: Boolean) : (InAppBid) -> Unit {
    /**
     * Passes the bid's token and price, and the bid itself, to the app open loader, with the
     * provider's first list; the last flag is always true.
     */
    override fun invoke(p0: InAppBid) { CrackleAppOpenAd.loader.loadFromSsp(adConfig, ssp, context, placementId, price, isTest, callback, priority, retryCount, timeoutMs, autoShow, adUnitId, maxRetries, adResponseMeta, isRewarded, p0.i, p0.p, p0, provider.first, true) }
}
