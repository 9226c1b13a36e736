/*
 * Records one impression per call, passing the config's b field, the optional ErrorLog2 listener,
 * the context and the SSP's name to AdStatsTracker.
 */
package ad.callbacks

import android.content.Context
import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.ssp.SSP

/** SSP impression reporter for an ad unit. */
class CachedBannerSspReporter(
    private val context: Context,
    private val request: AdUnitConfig,
    private val ssp: SSP,
    private val listener: ErrorLog2?,
) : () -> Unit {
    override fun invoke() {
        AdStatsTracker.recordImpression(
            request.b, listener, context, ssp.name,
        )
    }
}
