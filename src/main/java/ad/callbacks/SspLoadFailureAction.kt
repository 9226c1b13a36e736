/*
 * When invoked, records an impression in AdStatsTracker for ad unit adData.b and the SSP's name.
 * It attaches loaderListener as the model, which may be null.
 */
package ad.callbacks

import android.content.Context
import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspLoadFailureAction(
    private val context: Context,
    private val adData: AdUnitConfig,
    private val ssp: SSP,
    private val loaderListener: ErrorLog2?
) : () -> Unit {

    override fun invoke() {
        AdStatsTracker.recordImpression(
            context = context,
            adUnitId = adData.b,
            sspName = ssp.name,
            model = loaderListener
        )
    }
}
