/*
 * Acts as a DataStore edit step that deletes one stored preference entry.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences

object ClientConfigurator {
    /**
     * Removes ConfigFetcher2.inAppSspKey from the writer.
     */
    suspend fun configure(writer: MutablePreferences) {
        writer.remove(ConfigFetcher2.inAppSspKey)
    }
}
