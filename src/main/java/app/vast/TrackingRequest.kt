package app.vast

import tech.jalvalor.altenia.network.DataState
import tech.jalvalor.core_sdk.network.ApiClient

internal object TrackingRequest {
    /** Sends one GET to a tracking URL through the SDK's ApiClient. */
    suspend fun fire(url: String): DataState<String> = ApiClient.request(url, "GET")
}
