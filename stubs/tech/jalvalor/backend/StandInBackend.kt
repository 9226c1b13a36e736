// A stand-in for the SDK's own ad-unit, config and log servers (api.example, hb.adserver.example, logs.example), for tests and local hosts.
package tech.jalvalor.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A plain HTTP server on loopback, on a port chosen when it starts. It answers the endpoints the
 * SDK calls with the JSON files in [dataDir] (by default this source's folder, seen from the
 * project root) and keeps every request it receives in [requests].
 *
 * The SDK's ApiClient sends every request to the URL in the system property crackle.api.baseUrl,
 * keeping the path, so a test sets that property to what [start] returns:
 * - GET  /user-module/v7/getAppIdAdUnitsMap      -> adunits.json (the CoreConfig: ad units, SSP list)
 * - POST /user-module/getServerConfig/{force}    -> serverconfig.json (the in-house ads)
 * - POST /user-module/v2/saveSDKAdUnitData       -> {} (the daily stats upload)
 * - POST /logger/v1/saveAdFailLog                -> {} (one error report)
 * Any other path gets 404.
 */
class StandInBackend(private val dataDir: File = File("stubs/tech/jalvalor/backend")) {

    /** One received request; [body] is the request body as sent (JSON for the SDK's POSTs). */
    data class Request(val method: String, val path: String, val query: String?, val body: String)

    /** Every request received so far, in order of arrival. */
    val requests = CopyOnWriteArrayList<Request>()

    private var server: HttpServer? = null

    /** Starts the server and returns its base URL, e.g. "http://127.0.0.1:40123". */
    fun start(): String {
        val started = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        started.createContext("/") { exchange -> answer(exchange) }
        started.start()
        server = started
        return "http://127.0.0.1:" + started.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add(Request(exchange.requestMethod, path, exchange.requestURI.rawQuery, body))
        val reply = when {
            path == "/user-module/v7/getAppIdAdUnitsMap" -> File(dataDir, "adunits.json").readText()
            path.startsWith("/user-module/getServerConfig/") -> File(dataDir, "serverconfig.json").readText()
            path == "/user-module/v2/saveSDKAdUnitData" -> "{}"
            path == "/logger/v1/saveAdFailLog" -> "{}"
            else -> null
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            val bytes = reply.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }
}
