package config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

// DataStore allows one instance per file in a process, so the one store is kept here.
private var store: DataStore<Preferences>? = null

/**
 * The AlteNia SDK's store of ad configs and markup (ads/bidding), a file in the app's files dir.
 */
val Context.configDataStore: DataStore<Preferences>
    @Synchronized get() = store ?: PreferenceDataStoreFactory.create {
        File(filesDir, "datastore/altenia_config.preferences_pb")
    }.also { store = it }
