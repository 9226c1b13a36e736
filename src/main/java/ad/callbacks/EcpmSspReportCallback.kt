/*
 * Sends a numeric callback argument to AdStatsTracker.recordRevenue with the setting's b field and
 * the SSP's name.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ssp.SSP

class EcpmSspReportCallback(
    private val adSetting: AdUnitConfig,
    private val ssp: SSP
) : (Any?) -> Unit {
    /**
     * Any Number subtype is accepted; anything else throws.
     */
    override fun invoke(value: Any?) {
        AdStatsTracker.recordRevenue(
            (value as Number).toDouble(),
            adSetting.b,
            ssp.name
        )
    }
}
