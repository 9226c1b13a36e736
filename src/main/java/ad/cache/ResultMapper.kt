/*
 * Answers any CorruptionException with empty Preferences and ignores the exception; its signature
 * matches DataStore's ReplaceFileCorruptionHandler.
 */
package ad.cache

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

object ResultMapper : (CorruptionException) -> Preferences {override fun invoke(p1: CorruptionException): Preferences = emptyPreferences() }
