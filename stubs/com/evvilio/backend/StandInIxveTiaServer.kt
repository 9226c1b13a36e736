// A stand-in for the IxveTia server (srv.example: POST bid-request-v3, and the ApiUtils event and error reports), for tests and local hosts.
package com.evvilio.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A plain HTTP server on loopback, on a port chosen when it starts. It keeps every request it
 * receives in [requests].
 *
 * The IxveTia SDK sends its bid requests and reports to the URL in the system property
 * `ixvetia.api.baseUrl` (IxveTiaRestAdapterImpl), so a test sets that property to what [start]
 * returns.
 * - POST /bid-request-v3     -> the AdData in bid.json (in [dataDir], by default this source's
 *                               folder seen from the project root): one AdMob unit for the Google
 *                               Mobile Ads stand-in
 * - POST /impression-request -> {} (one ad event of ApiUtils.callImpressionRequestAPI)
 * - POST /error              -> {} (one SDK error of ApiUtils.callErrorAPI)
 * Any other path gets 404.
 */
class StandInIxveTiaServer(private val dataDir: File = File("stubs/com/evvilio/backend")) {

    /** One received request; [body] is the JSON the SDK sent. */
    data class Request(val method: String, val path: String, val body: String)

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
        requests.add(Request(exchange.requestMethod, path, body))
        val reply = when (path) {
            "/bid-request-v3" -> File(dataDir, "bid.json").readText()
            "/impression-request", "/error" -> "{}"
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
