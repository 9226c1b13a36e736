package network

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.altenia.core.data.network.model.request.BidRequest
import tech.jalvalor.altenia.core.data.network.model.request.ErrorLog
import tech.jalvalor.altenia.network.DataState
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * The AlteNia bid server's two calls, sent through the SDK's ApiClient (so `crackle.api.baseUrl`
 * redirects them like every other request).
 */
internal object BidApiService {

    private const val BID_URL = "https://rtb.altenia.example/v1/bid/"
    private const val ERROR_LOG_URL = "https://rtb.altenia.example/v1/errorLogs"
    private val headers = mapOf("Content-Type" to "application/json")

    /** Reads the server's answers; keys the models do not know are skipped. */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Posts [request] for ad type [type] (1 banner, 2 interstitial, 3 rewarded). The data is the
     * server's JSON array of BidResponse.
     */
    suspend fun requestBid(type: Int, request: BidRequest): DataState<String> =
        ApiClient.request(
            url = BID_URL + type,
            method = "POST",
            headers = headers,
            body = JSONObject(json.encodeToString(BidRequest.serializer(), request))
        )

    /** Posts one batch of error logs as {"logs": [...]}; data is non-null when the server took it. */
    suspend fun sendErrorLogs(errorLogs: List<ErrorLog>): DataState<String> =
        ApiClient.request(
            url = ERROR_LOG_URL,
            method = "POST",
            headers = headers,
            body = JSONObject().put(
                "logs",
                JSONArray(json.encodeToString(ListSerializer(ErrorLog.serializer()), errorLogs))
            )
        )
}
