/*
 * Fetches the ad unit map for the country code in AdCache.defaultTag and, when data comes back,
 * saves it and initializes only the newly added ad units. If no data arrives or anything throws,
 * and AdCache.config.c is 0, it waits a delay based on the attempt number and then hands a
 * PrefetchLauncher for attempt + 1 to a new NetworkMonitor.
 */
package ad.cache

import android.content.Context
import kotlinx.coroutines.delay
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.CrackleMediationManager

object FetchAndCacheAdsJob {
    suspend fun fetchAndCacheAds(
        context: Context,
        attempt: Int
    ) {
        runCatching {
            // The cast throws if defaultTag does not hold a String; that failure goes to onFailure
            // and is retried the same way as a failed fetch.
            val countryCode = AdCache.defaultTag.get() as String
            val response = AdUnitsFetcher.fetchAdUnitsMap(context, countryCode)
            val json = response.data
            json?.let {
                // Captured before saveApiData replaces the config, so only the networks newly listed
                // in config.d are initialized.
                val oldAdUnits = AdCache.config.d
                ConfigFetcher2(context).saveApiData(it)
                val newAdUnits = AdCache.config.d
                val addedAdUnits = newAdUnits.items.filterNot { oldAdUnits.items.contains(it) }
                CrackleSdk.prepare()
                CrackleSdk.initializeAdUnits(context, addedAdUnits)
                // Returns from fetchAndCacheAds itself, so a successful fetch never schedules a
                // retry.
                return
            }

            if (AdCache.config.c != 0L) return@runCatching

            val delay = CrackleMediationManager.getRetryDelayMillis(attempt)
            delay(delay)
            scheduleRetry(context, attempt + 1)

        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "GET_API_EXCEPTION")
            if (AdCache.config.c != 0L) return@onFailure

            val delay = CrackleMediationManager.getRetryDelayMillis(attempt)
            delay(delay)
            scheduleRetry(context, attempt + 1)
        }
    }

    private fun scheduleRetry(
        context: Context,
        attempt: Int
    ) {
        NetworkMonitor(context, PrefetchLauncher(context, attempt))
    }
}
