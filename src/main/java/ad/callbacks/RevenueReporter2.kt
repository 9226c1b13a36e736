package ad.callbacks

import ad.cache.AdStatsTracker
import ad.cache.CacheAd

/**
 * Records the received value with the cached ad's unit and SSP.
 */
class RevenueReporter2(val payload: CacheAd) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        // Any Number type is accepted and widened to Double.
        val usd = (p1 as Number).toDouble()
        AdStatsTracker.recordRevenue(usd, payload.adUnitInfo.b, payload.ssp)
    }
}
