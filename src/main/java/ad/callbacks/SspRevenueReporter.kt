package ad.callbacks

import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Records the received value with the config's unit and the SSP's name.
 */
class SspRevenueReporter(
    val adConfig: AdUnitConfig,
    val ssp: SSP
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        // Any Number type is widened to Double. A null or a non-number throws here.
        val usd = (p1 as Number).toDouble()
        AdStatsTracker.recordRevenue(usd, adConfig.b, ssp.name)
    }
}
