/*
 * Records win and loss outcomes for ad units in the shared AdCache.limits.adItemList. Entries are
 * keyed by the b value that AdCache.selectAdUnitInfo returns for the format and unit id. A loss
 * with an ad also returns that ad to AdCache.cachedAds in ResponseComparator order, while a loss
 * without one calls AdCacheManager.decrementCounter. Both methods catch every Throwable and send
 * its stack trace to ErrorReporter with a fixed tag, so they never throw to the caller.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidderConfig

internal object NoticeSender {

    fun sendWinNotice(adFormat: AdFormat, adUnitId: String, bidPrice: Double, cacheAd: CacheAd?) {
        try {
            if (cacheAd != null) {
                // A win with an ad adds its calculated price to bidRevenue and stores the ad's
                // eCpm as bidPrice. For example, an entry with count 2 and revenue 0.5 becomes
                // count 3 and revenue 0.8 after a win priced at 0.3.
                val calculatedBidPrice = BidPriceCalculator.getPrice(cacheAd, bidPrice)
                val normalizedId = AdCache.selectAdUnitInfo(adFormat, adUnitId).b
                val items = AdCache.limits.adItemList.items
                val existingWinCounterResult = items.firstOrNull {
                    it.adUnitId == normalizedId
                }
                if (existingWinCounterResult != null) {
                    existingWinCounterResult.totalBidCount++
                    existingWinCounterResult.bidRevenue += calculatedBidPrice
                    existingWinCounterResult.bidPrice = cacheAd.crackleAd.eCpm
                } else {
                    AdCache.limits.adItemList.items.add(
                        BidderConfig(
                            adUnitId = normalizedId,
                            totalBidCount = 1,
                            bidRevenue = calculatedBidPrice,
                            bidPrice = cacheAd.crackleAd.eCpm
                        )
                    )
                }
            } else {
                // A win without an ad only increments totalBidCount, or creates an entry with
                // count 1.
                val normalizedId = AdCache.selectAdUnitInfo(adFormat, adUnitId).b
                val items = AdCache.limits.adItemList.items
                val existingWinCounterResult = items.firstOrNull {
                    it.adUnitId == normalizedId
                }
                if (existingWinCounterResult != null) {
                    existingWinCounterResult.totalBidCount++
                } else {
                    AdCache.limits.adItemList.items.add(
                        BidderConfig(
                            adUnitId = normalizedId,
                            totalBidCount = 1
                        )
                    )
                }
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                throwable.stackTraceToString(),
                "SEND_WIN_NOTICE_EXCEPTION"
            )
        }
    }

    fun sendLossNotice(adFormat: AdFormat, adUnitId: String, bidPrice: Double, cacheAd: CacheAd?) {
        try {
            val normalizedId = AdCache.selectAdUnitInfo(adFormat, adUnitId).b
            if (cacheAd != null) {
                AdCache.cachedAds.add(cacheAd)
                // Sorting is skipped when the list holds just the ad added here.
                if (AdCache.cachedAds.size > 1) {
                    AdCache.cachedAds.sortWith(ResponseComparator())
                }
            } else {
                AdCacheManager.decrementCounter(normalizedId)
            }
            // Loss counts are kept only for a nonzero bidPrice. The entry's price field goes up by
            // one per loss and bidPrice is overwritten, so losses at 1.5 and then 2.0 on a new
            // unit leave price 2 and bidPrice 2.0.
            if (bidPrice != 0.0) {
                val existingWinCounterResult = AdCache.limits.adItemList.items.find {
                    it.adUnitId == normalizedId
                }
                if (existingWinCounterResult != null) {
                    existingWinCounterResult.price += 1
                    existingWinCounterResult.bidPrice = bidPrice
                } else {
                    AdCache.limits.adItemList.items.add(
                        BidderConfig(
                            adUnitId = normalizedId,
                            price = 1,
                            bidPrice = bidPrice
                        )
                    )
                }
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                throwable.stackTraceToString(),
                "SEND_LOSS_NOTICE_EXCEPTION"
            )
        }
    }
}
