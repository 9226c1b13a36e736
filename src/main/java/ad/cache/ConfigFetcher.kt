/*
 * Reports per-ad in-house impression and click counts to the server when the timing checks allow
 * it. After a response arrives, it subtracts the reported counts from the live counters, refreshes
 * local values through ConfigFetcher2, and stores any non-empty response. Every Throwable is
 * caught, reported through ErrorReporter and swallowed, so callers never see a failure.
 */
package ad.cache

import android.content.Context
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.InHouseStat as InHouseCount
import tech.jalvalor.core_sdk.core.ServerConfigRequest
import tech.jalvalor.core_sdk.network.ApiClient

internal class ConfigFetcher(
    private val forceRefresh: Boolean,
    private val ignoreInterval: Boolean,
    private val context: Context,
) {
    // Reports in-house ad impression/click counts to the server and stores the returned config
    suspend fun fetch() {
        try {
            // forceFlag is true only when forceRefresh is set and lastFetchTime is not in the
            // future. Its value also becomes the last path segment of the endpoint.
            val forceFlag = AdCache.timing.lastFetchTime <= System.currentTimeMillis() && forceRefresh
            val shouldFetch = AdCache.timing.nextFetchTime <= System.currentTimeMillis() || ignoreInterval
            // Example: nextFetchTime lies in the future, ignoreInterval is false and forceRefresh
            // is false. Both flags are then false, and the method returns without any network
            // call.
            if (!forceFlag && !shouldFetch) return

            // This uses the same zero-activity filter as CacheSaver, so ads with no impressions
            // and no clicks are never reported.
            val stats =
                AdStatsTracker.inHouseStats.ads.items
                    .filterNot { it.impressions == 0 && it.clicks == 0 }
                    .map { InHouseCount(it.adId, it.impressions, it.clicks) }

            val request =
                ServerConfigRequest(
                    packageName = context.packageName.toString(),
                    countryCode = AdCache.defaultTag.get(),
                    sdkVersion = "1.2.7",
                    inAppBids = stats,
                )

            val endpoint = "https://hb.adserver.example/user-module/getServerConfig/$forceFlag"
            val headers =
                mapOf(
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                    "Connection" to "close",
                    "requestId" to "sdk_request",
                )

            val apiResult =
                ApiClient.request(
                    url = endpoint,
                    method = "POST",
                    headers = headers,
                    body = JSONObject(ConfigFetcher2.json.encodeToString(ServerConfigRequest.serializer(), request)),
                )

            // A null result returns before the counters are reset, so the unreported counts are
            // kept for the next attempt.
            val response = apiResult.data ?: return

            // Reset tracker counters for each ad we just reported
            val reportedById = stats.associateBy { it.adId }
            AdStatsTracker.inHouseStats.ads.items.forEach { ad ->
                reportedById[ad.adId]?.let {
                    // The counters are reduced by the reported amounts rather than set to zero,
                    // which keeps activity recorded after the snapshot. Example: 5 impressions
                    // were reported and the counter is now 7, so it becomes 2.
                    ad.impressions -= it.impressions
                    ad.clicks -= it.clicks
                }
            }

            val localData = ConfigFetcher2(context)
            localData.updateValues()

            when {
                // A "[]" or empty response leaves the stored in-house config alone, although
                // updateValues has already run.
                response == "[]" || response.isEmpty() -> {}
                else -> localData.saveInHouseApi(response)
            }
        } catch (ex: Throwable) {
            ErrorReporter.reportError(
                errorMessage = ex.stackTraceToString(),
                type = "IN_HOUSE_API_EXCEPTION",
            )
        }
    }
}
