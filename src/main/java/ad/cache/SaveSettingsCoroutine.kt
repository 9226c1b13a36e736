/*
 * Edit block for a preferences DataStore: it encodes the given ServerInfo to JSON with
 * ConfigFetcher2's shared json and stores the string under serverInfoKey, replacing any earlier
 * value.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.core_sdk.core.ServerInfo

internal class SaveSettingsCoroutine(
    private val payload: ServerInfo
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(settingsWriter: MutablePreferences) {
        val jsonPayload =
            ConfigFetcher2.Companion.json.encodeToString(
                ServerInfo.serializer(),
                payload
            )
        settingsWriter[ConfigFetcher2.Companion.serverInfoKey] = jsonPayload
    }
}
