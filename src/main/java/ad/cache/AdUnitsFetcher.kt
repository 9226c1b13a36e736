/*
 * Requests the ad unit map for this app with a suspending GET through ApiClient and returns its
 * DataState unchanged. The parameters are the package name, the country, a fixed version string
 * and the stats uid.
 */
package ad.cache

import android.content.Context

internal object AdUnitsFetcher {
    suspend fun fetchAdUnitsMap(context: Context, country: String): tech.jalvalor.altenia.network.DataState<String> {
        return tech.jalvalor.core_sdk.network.ApiClient.request(
            url = "https://api.example/user-module/v7/getAppIdAdUnitsMap",
            method = "GET",
            headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
                "Connection" to "close",
                "requestId" to "sdk_request"
            ),
            params = mutableMapOf(
                "appId" to context.packageName.toString(),
                "country" to country,
                "version" to "1.2.7",
                "uid" to AdStatsTracker.statsData.uid
            ).apply {
                // changeCounter is sent only when the saved version equals the version string sent
                // here and the counter is nonzero.
                if (AdStatsTracker.statsData.savedVersion == "1.2.7" && AdCache.config.changeCounter != 0) {
                    put("changeCounter", AdCache.config.changeCounter.toString())
                }
            }
        )
    }
}
