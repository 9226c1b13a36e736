package ad.callbacks

import ad.cache.AdSource

/**
 * Returns the name of an AdSource's SSP.
 */
object BidderNameGetter : (Any?) -> String {
    override fun invoke(p1: Any?): String {
        // Throws ClassCastException unless the argument is a non-null AdSource.
        val adSource = p1 as AdSource
        return adSource.ssp.name
    }
}
