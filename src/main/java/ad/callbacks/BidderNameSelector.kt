package ad.callbacks

import ad.cache.AdSource

/**
 * Returns the name of an AdSource's SSP.
 */
object BidderNameSelector : (Any?) -> String {
    override fun invoke(p1: Any?): String {
        // A null or non-AdSource argument throws ClassCastException here.
        val adSource = p1 as AdSource
        return adSource.ssp.name
    }
}
