package ad.callbacks

import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ssp.SSP

/** Reports revenue for the ad config and SSP. */
internal class RevenueReporter(val adConfig: AdUnitConfig, val ssp: SSP) : (Double) -> Unit {
    /**
     * Credits the revenue amount to this config id and SSP name.
     */
    override fun invoke(p0: Double) { AdStatsTracker.recordRevenue(p0, adConfig.b, ssp.name) }
}
