/*
 * Uploads stored ad-unit and sub-ad statistics to the backend, at most once per configured sync
 * interval. The entry for the current UTC day is left out, and only records whose used flag is
 * false are turned into request items. Ad-unit records are posted first, then sub-ad records, each
 * in chunks of 10. After each chunk whose response carries data, the code sets lastSyncTime, marks
 * the matching records in AdStatsTracker.statsData as used, and calls updateValues. Records in
 * chunks that fail stay unmarked, so a later run includes them again.
 */
package ad.cache

import android.content.Context
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.ShowCallbackAdapter
import tech.jalvalor.core_sdk.core.SspRequestItem
import tech.jalvalor.core_sdk.core.SyncRequest
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * Sends the ad unit and sub-ad statistics that are not marked as used to the backend in chunks
 * of 10 and marks them as used once a request succeeds. Does nothing until the sync interval
 * has passed since the last successful sync.
 */
internal suspend fun ConfigFetcher2.syncAdUnits(context: Context) {
    // Any exception, whether thrown during setup or by a chunk, ends the whole run. Chunks that
    // already succeeded stay marked.
    try {
        val now = System.currentTimeMillis()
        val lastSync = AdStatsTracker.statsData.lastSyncTime
        // The elapsed time must be strictly greater than the interval. For example, with an
        // interval of 3600000 and a lastSync of 1000, a now of 3601000 still returns early.
        if (now - lastSync <= AdCache.config.syncIntervalMillis) return

        val todayDate = AdCache.getTodayUtc()
        val adId = if (AdCache.config.useAdId) context.getAdId() else ""

        val adUnitItemsList = AdStatsTracker.statsData.meta.items.filter {
            // Only entries whose name differs from today's UTC value are kept.
            it.name != todayDate
        }

        val sessionId = AdStatsTracker.statsData.uid
        val appKey = AdCache.config.p
        val sspName = CrackleMediationManager.lastSspName
        val packageName = context.packageName.toString()
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Connection" to "close",
            "requestId" to "sdk_request"
        )

        // Each unused option produces one item. The load-time and count fields are passed by
        // position, and revenue is sent as price and revenueCount as floor.
        val sspRequestList = adUnitItemsList.flatMap { adUnitItem ->
            adUnitItem.options.items.filter { it.used.not() }.map { adUnitOption ->
                SspRequestItem(
                    appName = packageName,
                    sdkVersion = "1.2.7",
                    sessionId = sessionId,
                    appKey = appKey,
                    sspDemand = sspName,
                    uniqueId = adId,
                    payloadName = adUnitItem.name,
                    adId = adUnitOption.adUnitId,
                    adUnitOption.loadTimes.total.toString(),
                    adUnitOption.loadTimes.count.toString(),
                    adUnitOption.loadTimes.max.toString(),
                    adUnitOption.loadTimes.min.toString(),
                    adUnitOption.counts.requests.toString(),
                    adUnitOption.counts.impressions.toString(),
                    adUnitOption.counts.loaded.toString(),
                    adUnitOption.launchCounts.requests.toString(),
                    adUnitOption.launchCounts.impressions.toString(),
                    adUnitOption.launchCounts.loaded.toString(),
                    price = adUnitOption.revenue.toString(),
                    floor = adUnitOption.revenueCount.toString()
                )
            }
        }

        // Sub-ads are filtered only by their own used flag, so an option that is already marked
        // still contributes its unmarked sub-ads.
        val adUnitRequestList = adUnitItemsList.flatMap { adUnitItem ->
            adUnitItem.options.items.flatMap { option ->
                option.sspStats.items.filter { !it.used }.map { subAd ->
                    ShowCallbackAdapter(
                        appName = packageName,
                        sdkVersion = "1.2.7",
                        sessionId = sessionId,
                        appKey = appKey,
                        sspDemand = sspName,
                        uniqueId = adId,
                        payloadName = adUnitItem.name,
                        adId = option.adUnitId,
                        creativeId = subAd.name,
                        subAd.loadTimes.total.toString(),
                        subAd.loadTimes.count.toString(),
                        subAd.loadTimes.max.toString(),
                        subAd.loadTimes.min.toString(),
                        subAd.loadTimeStats.total.toString(),
                        subAd.loadTimeStats.count.toString(),
                        subAd.loadTimeStats.max.toString(),
                        subAd.loadTimeStats.min.toString(),
                        subAd.requests.requests.toString(),
                        subAd.requests.impressions.toString(),
                        subAd.requests.loaded.toString(),
                        subAd.counts.requests.toString(),
                        subAd.counts.impressions.toString(),
                        subAd.counts.loaded.toString(),
                        price = subAd.revenue.toString(),
                        extra = subAd.revenueCount.toString()
                    )
                }
            }
        }

        if (sspRequestList.isNotEmpty()) {
            // chunked(10) splits the list into groups of up to 10. For example, 23 items become
            // chunks of 10, 10 and 3, which means three POST requests.
            sspRequestList.chunked(10).forEach { chunk ->
                val requestBody = SyncRequest(sspRequestList = chunk, showCallbackAdapterList = emptyList())
                val encodedRequestBody = ConfigFetcher2.json.encodeToString(SyncRequest.serializer(), requestBody)
                // The shared json instance encodes the body to a string, which is then parsed
                // again into a JSONObject because that is the body type ApiClient.request takes
                // here.
                val jsonObject = JSONObject(encodedRequestBody)
                val response = ApiClient.request(
                    url = "https://api.adserver.example/user-module/v2/saveSDKAdUnitData",
                    method = "POST",
                    headers = headers,
                    body = jsonObject
                )
                // Success is judged only by non-null data. On failure the chunk is not marked and
                // lastSyncTime does not move.
                if (response.data != null) {
                    // One successful chunk is enough to restart the interval, even if later chunks
                    // fail.
                    AdStatsTracker.statsData.lastSyncTime = System.currentTimeMillis()
                    // Each item is matched back to the live stats by payloadName and then adId.
                    // Only the first match is marked, and if no match is found, nothing is marked.
                    chunk.forEach { sspRequest ->
                        val adUnitOption =
                            AdStatsTracker.statsData.meta.items.firstOrNull { it.name == sspRequest.payloadName }
                                ?.options?.items?.firstOrNull { it.adUnitId == sspRequest.adId }
                        adUnitOption?.used = true
                    }
                    updateValues()
                }
            }
        }

        // This section runs whether or not the ad-unit chunks succeeded, and its requests send an
        // empty ad-unit list.
        if (adUnitRequestList.isNotEmpty()) {
            adUnitRequestList.chunked(10).forEach { chunk ->
                val requestBody = SyncRequest(sspRequestList = emptyList(), showCallbackAdapterList = chunk)
                val encodedRequestBody = ConfigFetcher2.json.encodeToString(SyncRequest.serializer(), requestBody)
                val jsonObject = JSONObject(encodedRequestBody)
                val response = ApiClient.request(
                    url = "https://api.adserver.example/user-module/v2/saveSDKAdUnitData",
                    method = "POST",
                    headers = headers,
                    body = jsonObject
                )

                if (response.data != null) {
                    AdStatsTracker.statsData.lastSyncTime = System.currentTimeMillis()
                    chunk.forEach { adUnitRequest ->
                        val adUnitOption =
                            AdStatsTracker.statsData.meta.items.firstOrNull { it.name == adUnitRequest.payloadName }
                                ?.options?.items?.firstOrNull { it.adUnitId == adUnitRequest.adId }
                        // The sub-ad is located by its name, which was sent as creativeId.
                        val adUnitSubAd = adUnitOption?.sspStats?.items?.firstOrNull { it.name == adUnitRequest.creativeId }
                        adUnitSubAd?.used = true
                    }
                    updateValues()
                }
            }
        }
    } catch (ex: Throwable) {
        // sync errors are swallowed
    }
}
