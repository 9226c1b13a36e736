/*
 * Function object returning the name of an AdSource's ssp.
 */
package ad.callbacks

import ad.cache.AdSource

object MediationNameMapper : (AdSource) -> String {
    override fun invoke(source: AdSource): String = source.ssp.name
}
