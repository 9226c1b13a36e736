package ad.cache

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import tech.jalvalor.core_sdk.core.CoreConfig
import tech.jalvalor.core_sdk.core.ErrorLogBatch
import tech.jalvalor.core_sdk.core.EventWrapper
import tech.jalvalor.core_sdk.core.ExpiringValue
import tech.jalvalor.core_sdk.core.FrequencyCapState
import tech.jalvalor.core_sdk.core.InHouseStatsRoot
import tech.jalvalor.core_sdk.core.ServerInfo
import tech.jalvalor.core_sdk.core.TimedPayload

/**
 * The SDK's saved state: one Preferences DataStore, a file in the app's files dir, with a JSON
 * string under each key. SdkInitializer reads it back at start; CacheSaver (updateValues) and the
 * edit blocks next to it write it.
 */
internal class ConfigFetcher2(context: Context) {

    companion object {
        val json = Json(builderAction = JsonConfigBlock)

        // CoreConfig, the ad-unit map and settings from the server
        val adUnitsKey = stringPreferencesKey("adUnits")
        // ServerInfo, the times of the in-house API exchange
        val serverInfoKey = stringPreferencesKey("serverInfo")
        // the country code, a plain string
        val countryCodeKey = stringPreferencesKey("countryCode")
        // not written any more; ClientConfigurator removes it
        val inAppSspKey = stringPreferencesKey("inAppSsp")
        // ExpiringValue, AdCache.limits
        val userInfo = stringPreferencesKey("userInfo")
        // TimedPayload, the daily stats of AdStatsTracker
        val sdkData = stringPreferencesKey("sdkData")
        // InHouseStatsRoot, the in-house counts not yet reported
        val vastData = stringPreferencesKey("vastData")
        // FrequencyCapState of FrequencyCapManager
        val freqCap = stringPreferencesKey("freqCap")
        // EventWrapper, the pending bids of BidRequester.bidQueue
        val sspData = stringPreferencesKey("sspData")
        // not written any more; CacheSaver removes it
        val data = stringPreferencesKey("data")

        private var store: DataStore<Preferences>? = null

        /** DataStore allows one instance per file in a process, so the one store is kept here. */
        @Synchronized
        private fun storeFor(context: Context): DataStore<Preferences> =
            store ?: PreferenceDataStoreFactory.create(
                corruptionHandler = ReplaceFileCorruptionHandler(ResultMapper)
            ) {
                File(context.filesDir, "datastore/crackle_sdk.preferences_pb")
            }.also { store = it }
    }

    val dataStore: DataStore<Preferences> = storeFor(context)

    /** The stored values as they are now. */
    suspend fun fetchConfig(): Preferences = dataStore.data.first()

    private suspend fun <T> read(key: Preferences.Key<String>, serializer: KSerializer<T>): T? =
        fetchConfig()[key]?.let { json.decodeFromString(serializer, it) }

    /** The country code saved by CrackleMediationManager.setCountryCode, else the one in use. */
    suspend fun fetchCountryCode(context: Context): String =
        fetchConfig()[countryCodeKey] ?: AdCache.defaultTag.get()

    suspend fun getAdUnits(): CoreConfig = read(adUnitsKey, CoreConfig.serializer()) ?: AppStore.loadConfig()

    suspend fun getServerInfo(): ServerInfo = read(serverInfoKey, ServerInfo.serializer()) ?: ServerInfo()

    suspend fun getUserInfo(): ExpiringValue = read(userInfo, ExpiringValue.serializer()) ?: ExpiringValue()

    suspend fun getInAppBid(): EventWrapper = read(sspData, EventWrapper.serializer()) ?: EventWrapper()

    suspend fun getFreqCap(): FrequencyCapState = read(freqCap, FrequencyCapState.serializer()) ?: FrequencyCapState()

    suspend fun getSdkData(): TimedPayload = read(sdkData, TimedPayload.serializer()) ?: TimedPayload()

    suspend fun getServerData(): InHouseStatsRoot = read(vastData, InHouseStatsRoot.serializer()) ?: InHouseStatsRoot()

    /**
     * Takes the ad-unit map (a CoreConfig) from the server as the config in force, stamped with the
     * fetch time q, and saves it. The stats record the SDK version the config was fetched with.
     */
    suspend fun saveApiData(response: String) {
        AdCache.config = json.decodeFromString(CoreConfig.serializer(), response)
            .copy(q = System.currentTimeMillis())
        AdStatsTracker.statsData.savedVersion = "1.2.7"
        dataStore.edit(SaveStateCoroutine())
        updateValues()
    }

    /**
     * Takes the in-house API answer: the in-house ads (b) and, in ms from now, when a forced fetch
     * (a) and the next regular fetch (c) may run; the counts have just been sent, so that time is
     * kept as lastClickTime.
     */
    suspend fun saveInHouseApi(response: String) {
        val inHouse = json.decodeFromString(ErrorLogBatch.serializer(), response)
        val now = System.currentTimeMillis()
        AdCache.inHouse = inHouse
        AdCache.timing = ServerInfo(
            lastClickTime = now,
            lastFetchTime = now + inHouse.a,
            nextFetchTime = now + inHouse.c
        )
        dataStore.edit(SaveSettingsCoroutine(AdCache.timing))
    }

    /** Saves the in-memory state (CacheSaver). */
    suspend fun updateValues() {
        dataStore.edit { CacheSaver().save(it) }
    }
}
