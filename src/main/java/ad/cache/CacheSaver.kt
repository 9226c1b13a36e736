package ad.cache

import g1.c_2
import java.util.concurrent.CopyOnWriteArrayList
import tech.jalvalor.core_sdk.core.TimedPayload as CoreData
import tech.jalvalor.core_sdk.core.EventRecord
import tech.jalvalor.core_sdk.core.EventWrapper
import tech.jalvalor.core_sdk.core.ExpiringValue
import tech.jalvalor.core_sdk.core.FrequencyCapState
import tech.jalvalor.core_sdk.core.InHouseStatsRoot as InHouseAds

internal class CacheSaver {
    // Writes the in-memory ad cache state into the given preferences
    suspend fun save(collector: c_2) {
        // 1. User info
        collector.j(data.userInfo, data.json.encodeToString(ExpiringValue.serializer(), AdCache.limits))

        // 2. SDK tracking stats
        collector.j(data.sdkData, data.json.encodeToString(CoreData.serializer(), AdStatsTracker.statsData))

        // 3. In-house server stats (drop entries with no impressions or clicks)
        val shippableStats =
            AdStatsTracker.inHouseStats.ads.items
                .filterNot { it.impressions == 0 && it.clicks == 0 }
                .let { AdStatsTracker.inHouseStats.copy(ads = AdItemList(CopyOnWriteArrayList(it))) }

        if (shippableStats.ads.items.isEmpty()) {
            collector.i(data.vastData)
        } else {
            collector.j(data.vastData, data.json.encodeToString(InHouseAds.serializer(), shippableStats))
        }

        // 4. Frequency cap state
        if (FrequencyCapManager.cacheData.a.items.isEmpty()) {
            collector.i(data.freqCap)
        } else {
            collector.j(
                data.freqCap,
                data.json.encodeToString(
                    FrequencyCapState.serializer(),
                    FrequencyCapManager.cacheData,
                ),
            )
        }

        // 5. SSP bid queue (only bidding entries with a String payload)
        val pendingBids =
            BidRequester.bidQueue.toList()
                .filter { it.isBidding && it.o is String }
                .map {
                    // The cast relies on the `is String` check in the filter above.
                    EventRecord(it.n, it.adId, it.i, it.p, it.expiry, it.o as String)
                }

        if (pendingBids.isEmpty()) {
            collector.i(data.sspData)
        } else {
            val wrapped = EventWrapper().apply { settings.items.addAll(pendingBids) }
            collector.j(data.sspData, data.json.encodeToString(EventWrapper.serializer(), wrapped))
        }

        // 6. Remove the data key
        collector.i(data.data)
    }
}
