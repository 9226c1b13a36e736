/*
 * Records each price it receives as revenue in AdStatsTracker, under adData.b as the ad unit id
 * and tagged with the SSP's name.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ssp.SSP

internal class PriceReportAction(
    private val adData: AdUnitConfig,
    private val ssp: SSP
) : (Double) -> Unit {

    override fun invoke(price: Double) {
        AdStatsTracker.recordRevenue(
            adjustedCpm = price,
            adUnitId = adData.b,
            sspName = ssp.name
        )
    }
}
