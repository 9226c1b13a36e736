/*
 * When invoked, records an impression in AdStatsTracker for ad unit adData.b and the SSP's name.
 * The model is always null.
 */
package ad.callbacks

import android.content.Context
import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspNameReportAction(
    private val context: Context,
    private val adData: AdUnitConfig,
    private val ssp: SSP
) : () -> Unit {

    override fun invoke() {
        AdStatsTracker.recordImpression(
            context = context,
            adUnitId = adData.b,
            sspName = ssp.name,
            model = null
        )
    }
}
