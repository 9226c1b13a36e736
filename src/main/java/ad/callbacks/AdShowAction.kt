/*
 * Forwards an impression to AdStatsTracker.recordImpression on each invocation, with the setting's
 * b field, the nullable ErrorLog2 callback, the context and the SSP's name.
 */
package ad.callbacks

import android.content.Context
import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.ssp.SSP

class AdShowAction(
    private val context: Context,
    private val adSetting: AdUnitConfig,
    private val ssp: SSP,
    private val adCallback: ErrorLog2?
) : () -> Unit {
    override fun invoke() {
        AdStatsTracker.recordImpression(adSetting.b, adCallback, context, ssp.name)
    }
}
