package ad.callbacks

import ad.cache.AdSource

/**
 * Maps an AdSource to its SSP's name wherever a (AdSource) -> String is expected.
 */
internal object SspNameMapper : (AdSource) -> String {
	override fun invoke(adSource: AdSource) = adSource.ssp.name
}
