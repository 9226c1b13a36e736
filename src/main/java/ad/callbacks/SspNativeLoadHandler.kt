package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/** Captures SSP loading parameters for the cache callback closure. */
class SspNativeLoadHandler(
    private val scope: Pair<List<String>, *>,
    private val request: AdUnitConfig,
    private val ssp: SSP,
    private val context: Context,
    private val providers: List<AdFormat>,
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
    private val listener: ErrorLog2?,
) : (InAppBid) -> Unit {
    /**
     * Runs when a bid arrives. The bid's ad unit id and price are forwarded with the captured
     * parameters, and the SSP's frequency cap is always recorded here.
     */
    override fun invoke(bid: InAppBid) {
        // scope.first is the status list from getSspList.
        AdLoadHelper.loadUnifiedSspRequest(
            request,
            ssp,
            context,
            providers,
            adUnitId,
            testMode,
            ratio,
            enabled,
            onLoaded,
            priority,
            retries,
            attempts,
            verbose,
            placement,
            limit,
            listener,
            bid.i,
            bid.p,
            bid,
            scope.first,
            true,
        )
    }
}
