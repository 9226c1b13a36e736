/*
 * Edit block that stores AdCache.config as JSON under adUnitsKey. It reads the config when the
 * block runs, not when the block is constructed.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.core_sdk.core.CoreConfig

class SaveStateCoroutine() : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(settingsWriter: MutablePreferences) {
        settingsWriter[ConfigFetcher2.Companion.adUnitsKey] =
            ConfigFetcher2.Companion.json.encodeToString(CoreConfig.serializer(), AdCache.config)
    }

}
