package ad.callbacks

import android.content.Context
import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * () -> Unit — records an impression for the request's ad unit and the SSP's name.
 */
class SspEventAction(
    private val context: Context,
    private val request: AdUnitConfig,
    private val loader: SSP,
    private val errorLog: ErrorLog2?,
) : () -> Unit {
    override fun invoke() {
        // The impression is keyed by the request's ad unit id and attributed to the SSP's name.
        AdStatsTracker.recordImpression(request.b, errorLog, context, loader.name)
    }
}
