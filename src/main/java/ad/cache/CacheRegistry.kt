package ad.cache

import java.util.concurrent.ConcurrentHashMap
import tech.jalvalor.core_sdk.core.AdUnitConfig

/**
 * The SSPs that hold a loaded ad, per ad unit: an SSP is added when its load succeeds and removed
 * when a load of it fails.
 */
object CacheRegistry {
    private val loadedSsps = ConcurrentHashMap<String, MutableSet<String>>()

    fun add(adUnitInfo: AdUnitConfig, sspName: String) {
        loadedSsps.computeIfAbsent(adUnitInfo.b) { ConcurrentHashMap.newKeySet() }.add(sspName)
    }

    fun remove(adUnitInfo: AdUnitConfig, sspName: String) {
        loadedSsps[adUnitInfo.b]?.remove(sspName)
    }
}
