/*
 * Stores the given CoreConfig, encoded as JSON with ConfigFetcher2.json, under
 * ConfigFetcher2.adUnitsKey in the preferences being edited.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.core_sdk.core.CoreConfig

internal suspend fun MutablePreferences.persistCacheCoroutine(store: CoreConfig) {
    val key = ConfigFetcher2.adUnitsKey
    val serializer = CoreConfig.serializer()
    this[key] = ConfigFetcher2.json.encodeToString(serializer, store)
}
