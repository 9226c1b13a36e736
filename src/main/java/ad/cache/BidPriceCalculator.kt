package ad.cache

import kotlin.math.max
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Prices of the engine: what a delivered cached ad is reported at, and the price each SSP of a
 * bid round or waterfall is asked at.
 */
object BidPriceCalculator {

    /**
     * The price reported for [cacheAd] delivered at [floorPrice]: its eCPM, or the floor when that
     * is higher.
     */
    fun getPrice(cacheAd: CacheAd, floorPrice: Double): Double = max(cacheAd.crackleAd.eCpm, floorPrice)

    /**
     * One source per SSP, in the order of the unit's SSP list h (SSPs not in it first). Each is
     * asked at the request's floor: the highest of [floorPrice], the in-app bid's price and the
     * unit's floor f, the same floor the SSPs were checked against. The request id does not
     * change the result.
     */
    fun calculateBids(
        ssps: List<SSP>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        inAppBid: InAppBid,
        floorPrice: Double
    ): List<AdSource> {
        val floor = max(floorPrice, max(inAppBid.p, adUnitInfo.f))
        return ssps.sortedBy { adUnitInfo.h.items.indexOf(it.name) }.map { AdSource(it, floor) }
    }
}
