package ad.cache

import androidx.datastore.preferences.core.MutablePreferences

class SaveStateCoroutine() : suspend (MutablePreferences) -> Unit {
    /**
     * Reads AdCache.config when the edit runs, not when this is constructed.
     */
    override suspend fun invoke(settingsWriter: MutablePreferences) {
        settingsWriter[ConfigFetcher2.Companion.adUnitsKey] =
            ConfigFetcher2.Companion.json.encodeToString(AdConfigSerializer, AdCache.config)
    }

}
