/*
 * When invoked, forwards adConfig.b, the nullable viewHolder, the context and the SSP's name to
 * AdStatsTracker.recordImpression. All four are captured at construction.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import android.content.Context
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.ssp.SSP

class SspCacheAction(
    private val context: Context,
    private val adConfig: AdUnitConfig,
    private val ssp: SSP,
    private val viewHolder: ErrorLog2?
) : () -> Unit {
    override fun invoke() {
        AdStatsTracker.recordImpression(adConfig.b, viewHolder, context, ssp.name)
    }
}
