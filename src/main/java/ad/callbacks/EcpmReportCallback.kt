/*
 * Passes a numeric callback argument, as a Double, to AdStatsTracker.recordRevenue with the cached
 * ad's adUnitInfo.b and ssp.
 */
package ad.callbacks

import ad.cache.AdStatsTracker
import ad.cache.CacheAd

class EcpmReportCallback(private val config: CacheAd) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        AdStatsTracker.recordRevenue(
            (value as Number).toDouble(),
            config.adUnitInfo.b,
            config.ssp
        )
    }
}
