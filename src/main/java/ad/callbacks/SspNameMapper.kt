package ad.callbacks

import functions.RevenueCallback
import ad.cache.AdSource

/**
 * Maps an AdSource to its SSP's name wherever a RevenueCallback<AdSource, String> is expected.
 */
internal object SspNameMapper : RevenueCallback<AdSource, String> {
	override fun invoke(adSource: AdSource) = adSource.ssp.name
}
