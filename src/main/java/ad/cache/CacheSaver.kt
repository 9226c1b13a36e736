/*
 * Copies the in-memory ad state held by AdCache, AdStatsTracker, FrequencyCapManager and
 * BidRequester into the supplied preferences as JSON strings, all encoded with
 * ConfigFetcher2.json. The user limits and the SDK stats are always written. The in-house stats,
 * frequency cap and SSP bid sections each remove their key when they have nothing to store, so an
 * older value cannot remain. Nothing is committed here; the caller owns the collector and decides
 * when it is persisted.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences
import java.util.concurrent.CopyOnWriteArrayList
import tech.jalvalor.core_sdk.core.TimedPayload as CoreData
import tech.jalvalor.core_sdk.core.EventRecord
import tech.jalvalor.core_sdk.core.EventWrapper
import tech.jalvalor.core_sdk.core.ExpiringValue
import tech.jalvalor.core_sdk.core.FrequencyCapState
import tech.jalvalor.core_sdk.core.InHouseStatsRoot as InHouseAds

internal class CacheSaver {
    // Writes the in-memory ad cache state into the given preferences
    suspend fun save(collector: MutablePreferences) {
        // 1. User info
        collector[ConfigFetcher2.userInfo] = ConfigFetcher2.json.encodeToString(ExpiringValue.serializer(), AdCache.limits)

        // 2. SDK tracking stats
        collector[ConfigFetcher2.sdkData] = ConfigFetcher2.json.encodeToString(CoreData.serializer(), AdStatsTracker.statsData)

        // 3. In-house server stats (drop entries with no impressions or clicks)
        val shippableStats =
            AdStatsTracker.inHouseStats.ads.items
                .filterNot { it.impressions == 0 && it.clicks == 0 }
                .let { AdStatsTracker.inHouseStats.copy(ads = AdItemList(CopyOnWriteArrayList(it))) }

        // When the filter drops every item, for example because every ad has 0 impressions and 0
        // clicks, the key is removed instead of storing an empty list.
        if (shippableStats.ads.items.isEmpty()) {
            collector.remove(ConfigFetcher2.vastData)
        } else {
            // Only the filtered copy is encoded. copy() builds a new root with a new list, so the
            // live inHouseStats object is not altered.
            collector[ConfigFetcher2.vastData] = ConfigFetcher2.json.encodeToString(InHouseAds.serializer(), shippableStats)
        }

        // 4. Frequency cap state
        if (FrequencyCapManager.cacheData.a.items.isEmpty()) {
            collector.remove(ConfigFetcher2.freqCap)
        } else {
            collector[ConfigFetcher2.freqCap] =
                ConfigFetcher2.json.encodeToString(
                    FrequencyCapState.serializer(),
                    FrequencyCapManager.cacheData,
                )
        }

        // 5. SSP bid queue (only bidding entries with a String payload)
        val pendingBids =
            BidRequester.bidQueue.toList()
                .filter { it.isBidding && it.o is String }
                .map {
                    // The filter above keeps only entries whose o is a String, and this cast
                    // depends on that. toList() takes a snapshot of the queue first, so filtering
                    // and mapping work on a fixed list.
                    EventRecord(it.n, it.adId, it.i, it.p, it.expiry, it.o as String)
                }

        // With no pending bids the key is cleared, so bids saved earlier are not restored later.
        if (pendingBids.isEmpty()) {
            collector.remove(ConfigFetcher2.sspData)
        } else {
            // The bids are wrapped in EventWrapper's settings list because the stored value is an
            // EventWrapper, not a bare list.
            val wrapped = EventWrapper().apply { settings.items.addAll(pendingBids) }
            collector[ConfigFetcher2.sspData] = ConfigFetcher2.json.encodeToString(EventWrapper.serializer(), wrapped)
        }

        // 6. Remove the data key
        collector.remove(ConfigFetcher2.data)
    }
}
