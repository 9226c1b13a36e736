/*
 * Records an impression with AdStatsTracker on each invocation, passing adConfig.b, the optional
 * adCallback, the context and the SSP's name.
 */
package ad.callbacks

import android.content.Context
import ad.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspReportAction(
	private val context: Context,
	private val adConfig: AdUnitConfig,
	private val ssp: SSP,
	private val adCallback: ErrorLog2?,
) : () -> Unit {
	override fun invoke() {
		AdStatsTracker.recordImpression(adConfig.b, adCallback, context, ssp.name)
	}
}
