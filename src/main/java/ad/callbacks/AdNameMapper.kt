package ad.callbacks

import ad.cache.AdSource

/**
 * Maps an ad source to the name of its SSP.
 */
object AdNameMapper : (AdSource) -> String {
    /**
     * Sources with the same SSP name map to equal strings.
     */
    override fun invoke(p1: AdSource): String = p1.ssp.name
}
