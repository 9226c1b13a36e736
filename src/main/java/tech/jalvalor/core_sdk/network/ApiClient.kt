package tech.jalvalor.core_sdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tech.jalvalor.altenia.network.DataState
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The SDK's HTTP client for its own servers. One request per call, on Dispatchers.IO.
 *
 * Setting the System property `crackle.api.baseUrl` (e.g. "http://127.0.0.1:4567") sends every request there instead: it replaces the scheme, host and port of each URL, keeping path and query.
 */
internal object ApiClient {

    private const val BASE_URL_PROPERTY = "crackle.api.baseUrl"
    private const val TIMEOUT_MS = 15_000

    /**
     * Sends [body], when given, as the request body and appends [params], when given, to the
     * query (null values are left out). Returns the response text as data for a 2xx answer; any
     * other status or a failed connection gives null data and a message in error.
     */
    suspend fun request(
        url: String,
        method: String,
        headers: Map<String, String>? = null,
        body: JSONObject? = null,
        params: Map<String, Any?>? = null
    ): DataState<String> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(withParams(redirect(url), params)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                headers?.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code in 200..299) {
                DataState(data = text)
            } else {
                DataState(error = "HTTP $code: $text")
            }
        } catch (e: Exception) {
            DataState(error = e.toString())
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Puts the scheme, host and port of the `crackle.api.baseUrl` property in place of the url's own.
     * Path and query are kept as they are (URL does not validate them), so the setting changes only
     * where a request goes, not whether it is sent.
     */
    private fun redirect(url: String): String {
        val baseUrl = System.getProperty(BASE_URL_PROPERTY)?.trimEnd('/')
        if (baseUrl.isNullOrEmpty()) return url
        return baseUrl + URL(url).file
    }

    private fun withParams(url: String, params: Map<String, Any?>?): String {
        val query = params
            ?.filterValues { it != null }
            ?.entries
            ?.joinToString("&") { (name, value) ->
                URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value.toString(), "UTF-8")
            }
        if (query.isNullOrEmpty()) return url
        return url + (if (url.contains('?')) "&" else "?") + query
    }
}
