package ad.callbacks

import ad.cache.CacheAd
import ad.cache.AdStatsTracker

/** Reports revenue for the cached ad's config and SSP name. */
internal class RevenueReporterNamed(val cacheAd: CacheAd) : (Double) -> Unit {
    /**
     * Uses the SSP name stored on the cached ad, not an SSP object.
     */
    override fun invoke(p0: Double) { AdStatsTracker.recordRevenue(p0, cacheAd.adUnitInfo.b, cacheAd.ssp) }
}
