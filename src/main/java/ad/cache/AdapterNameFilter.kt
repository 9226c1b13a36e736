/*
 * Predicate that keeps a bid whose adId equals adUnit.b and whose n appears, case-sensitively,
 * inside the ssp name of any listed AdSource.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

internal class AdapterNameFilter(
    private val adUnit: AdUnitConfig,
    private val adapterNames: List<AdSource>
) : (InAppBid) -> Boolean {
    override fun invoke(bid: InAppBid): Boolean {
        return bid.adId == adUnit.b && adapterNames.any { 
            it.ssp.name.contains(bid.n, ignoreCase = false)
        }
    }
}
