/*
 * Reports each price it receives to AdStatsTracker as revenue, tagged with adConfig.b and the
 * SSP's name.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspPriceForwarder(
	private val adConfig: AdUnitConfig,
	private val ssp: SSP,
) : (Double) -> Unit {
	override fun invoke(price: Double) {
		AdStatsTracker.recordRevenue(price, adConfig.b, ssp.name)
	}
}
