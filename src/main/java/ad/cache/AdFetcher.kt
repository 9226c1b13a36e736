package ad.cache

import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig

/**
 * Cache lookups of the view formats (unified and native), and the per-SSP switch of an ad unit
 * that the loads pass to the SSP.
 */
object AdFetcher {

    /**
     * The best unexpired cached ad of this unit worth at least [price], made for the requested
     * size [adSize] or for the plain unified [format].
     */
    fun fetchUnifiedAd(adUnitInfo: AdUnitConfig, price: Double, format: AdFormat, adSize: AdFormat): CacheAd? =
        fetch(adUnitInfo, price) { it == adSize || it == format }

    /** The best unexpired cached ad of this unit in [format] worth at least [price]. */
    fun fetchNativeAd(adUnitInfo: AdUnitConfig, price: Double, format: AdFormat): CacheAd? =
        fetch(adUnitInfo, price) { it == format }

    /** The Boolean e of the unit's entry for [sspName] in q; false without an entry. */
    fun adUnitIdFor(adUnitInfo: AdUnitConfig, sspName: String): Boolean =
        adUnitInfo.q.items.firstOrNull { it.a == sspName }?.e ?: false

    // cachedAds is kept best first (ResponseComparator), so the first match is the best.
    private fun fetch(adUnitInfo: AdUnitConfig, price: Double, formatMatches: (AdFormat) -> Boolean): CacheAd? =
        AdCache.cachedAds.firstOrNull {
            it.adUnitInfo.b == adUnitInfo.b && formatMatches(it.adFormat) &&
                it.crackleAd.eCpm >= price && it.expiryTime > System.currentTimeMillis()
        }
}
