package ad.callbacks

import android.content.Context
import n7.r_2
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/** Captures SSP loading parameters for the cache callback closure. */
class SspNativeLoadHandler(
    private val scope: r_2,
    private val request: AdUnitConfig,
    private val ssp: SSP,
    private val context: Context,
    private val providers: List<String>,
    private val adUnitId: String,
    private val testMode: Boolean,
    private val ratio: Double,
    private val enabled: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int,
    private val retries: Int,
    private val attempts: Int,
    private val verbose: Boolean,
    private val placement: String,
    private val limit: Int,
    private val listener: ErrorLog2,
) : (InAppBid) -> Unit {
    /**
     * Runs when a bid arrives. The bid's token and price are forwarded with the captured
     * parameters, and isPreload is always true here.
     */
    override fun invoke(bid: InAppBid) {
        // The value from scope.i() must be a List; otherwise the cast throws ClassCastException
        // before the load starts.
        AdLoadHelper.loadUnifiedAd(
            request = request,
            ssp = ssp,
            context = context,
            providers = providers,
            adUnitId = adUnitId,
            testMode = testMode,
            ratio = ratio,
            modEnabled = enabled,
            callCache = onLoaded,
            modEcpm = priority,
            index = retries,
            availableSsps = attempts,
            currentIndex = verbose,
            mediationId = placement,
            validityTime = limit,
            cacheLimit = listener,
            token = bid.i,
            price = bid.p,
            inHouseInfo = bid,
            isNative = scope.i() as List<*>,
            isPreload = true,
        )
    }
}
