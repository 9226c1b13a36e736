/*
 * Passes each revenue value, unchanged, to AdStatsTracker together with adConfig.b and the SSP's
 * name, in the form of a RevenueCallback.
 */
package ad.callbacks

import functions.RevenueCallback
import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspPriceHandler(
	private val adConfig: AdUnitConfig,
	private val ssp: SSP,
) : RevenueCallback<Double, Unit> {
	override fun invoke(revenue: Double) {
		AdStatsTracker.recordRevenue(revenue, adConfig.b, ssp.name)
	}
}
