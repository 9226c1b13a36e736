/*
 * DataStore edit step that stores the given key as the country code.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences

class KeyForwarder(
    private val key: String
) {
    suspend fun forward(writer: MutablePreferences) {
        writer[ConfigFetcher2.countryCodeKey] = key
    }
}
