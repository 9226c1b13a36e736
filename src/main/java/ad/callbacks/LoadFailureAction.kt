package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ads.CrackleAdLoader

/**
 * Starts a new load for [request]. It uses a timestamp as the request id,
 * an empty bid and the internal error as the pending error.
 */
class LoadFailureAction(
    private val context: Context,
    private val request: AdUnitConfig,
    private val isPreload: Boolean,
    private val lastRetryTime: Double,
    private val retryCount: Int,
) : () -> Unit {
    override fun invoke() {
        // Each run builds a new request id from the current millisecond, so two runs in the same
        // millisecond share an id. retryCount is passed on unchanged; this action does not
        // increase it.
        CrackleAdLoader.loadHelper.loadNativeWaterfall(
            context, request, System.currentTimeMillis().toString(), this.isPreload,
            lastRetryTime, false, EmptyUnitAction, 0, 0,
            InAppBid(), false, CrackleAdErrors.internalError, retryCount
        )
    }
}
