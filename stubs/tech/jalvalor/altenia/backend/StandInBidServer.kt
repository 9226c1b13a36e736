// A stand-in for the AlteNia bid server (rtb.altenia.example: bid requests, error-log batches) and for the trackers and media hosts its bids point at, for tests and local hosts.
package tech.jalvalor.altenia.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

/**
 * A plain HTTP server on loopback, on a port chosen when it starts. It keeps every request it
 * receives in [requests].
 *
 * The SDK's ApiClient (which BidApiService and BidRequestManager.pingUrl use) sends every request
 * to the URL in the system property `crackle.api.baseUrl`, keeping the path, so a test sets that
 * property to what [start] returns. The AlteNia SDK needs no setting of its own.
 * - POST /v1/bid/{type}   -> the JSON array of BidResponse in bids.json (in [dataDir], by default
 *                            this source's folder seen from the project root): an HTML banner bid,
 *                            then a VAST inline video bid. Type 1 (banner) gets them in that
 *                            order, 2 (interstitial) and 3 (rewarded) the video bid first.
 * - POST /v1/errorLogs    -> {} (one batch of error logs, {"logs": [...]})
 * - GET  /track/...       -> 200, empty (the bids' tracking pings)
 * - GET  /vast/{name}     -> the file of that name in [dataDir] (a VAST document, e.g. the one a
 *                            Wrapper's VASTAdTagURI points at); 404 when there is none
 * - GET  /media/...       -> 200, empty body of the file's type (the VAST media and end card)
 * Any other path gets 404. Every "{{BASE}}" in bids.json and in a served VAST file becomes the
 * server's own base URL, so the tracking and media URLs lead back here.
 */
class StandInBidServer(private val dataDir: File = File("stubs/tech/jalvalor/altenia/backend")) {

    /** One received request; [body] is the request body as sent (JSON for the SDK's POSTs). */
    data class Request(val method: String, val path: String, val query: String?, val body: String)

    /** Every request received so far, in order of arrival. */
    val requests = CopyOnWriteArrayList<Request>()

    private var server: HttpServer? = null
    private var baseUrl = ""

    /** Starts the server and returns its base URL, e.g. "http://127.0.0.1:40123". */
    fun start(): String {
        val started = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        started.createContext("/") { exchange -> answer(exchange) }
        started.start()
        server = started
        baseUrl = "http://127.0.0.1:" + started.address.port
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun bids(type: String): String {
        val bids = Json.parseToJsonElement(File(dataDir, "bids.json").readText().replace("{{BASE}}", baseUrl)).jsonArray
        return if (type == "1") bids.toString() else JsonArray(bids.reversed()).toString()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add(Request(exchange.requestMethod, path, exchange.requestURI.rawQuery, body))
        var type = "application/json"
        val reply = when {
            path.startsWith("/v1/bid/") -> bids(path.removePrefix("/v1/bid/"))
            path == "/v1/errorLogs" -> "{}"
            path.startsWith("/track/") -> ""
            path.startsWith("/vast/") -> File(dataDir, path.removePrefix("/vast/")).takeIf { it.isFile }?.let {
                type = "application/xml"
                it.readText().replace("{{BASE}}", baseUrl)
            }
            path.startsWith("/media/") -> {
                type = if (path.endsWith(".png")) "image/png" else "video/mp4"
                ""
            }
            else -> null
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            val bytes = reply.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }
}
