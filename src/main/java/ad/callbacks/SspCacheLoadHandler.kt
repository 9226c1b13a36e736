package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/** Captures SSP loading parameters for constructing the cache callback closure. */
class SspCacheLoadHandler(
    private val scope: Pair<List<String>, *>,
    private val request: AdUnitConfig,
    private val ssp: SSP,
    private val context: Context,
    private val loading: AtomicBoolean,
    private val providers: List<AdFormat>,
    private val adUnitId: String,
    private val testMode: Boolean,
    private val ratio: Double,
    private val enabled: Boolean,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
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
     * parameters, and the SSP's frequency cap is always recorded on this path.
     */
    override fun invoke(bid: InAppBid) {
        // scope.first is the status list from getSspList.
        AdViewLoader.i(
            request,
            ssp,
            context,
            loading,
            providers,
            adUnitId,
            testMode,
            ratio,
            enabled,
            onSuccess,
            onFailure,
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
