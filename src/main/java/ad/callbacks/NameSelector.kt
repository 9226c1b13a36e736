package ad.callbacks

import ad.cache.AdSource

/** Name selector: extracts the SSP name of an ad source. */
object SspNameSelector : (AdSource) -> String {
    /**
     * Sources that share an SSP map to the same name string.
     */
    override fun invoke(item: AdSource): String = item.ssp.name
}
