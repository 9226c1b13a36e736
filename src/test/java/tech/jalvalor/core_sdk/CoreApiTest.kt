package tech.jalvalor.core_sdk

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CoreConfig
import tech.jalvalor.core_sdk.network.ApiClient
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CoreApiTest {

    @Test
    fun serverConfigDecodesFromItsWireNames() {
        val json = """{"b":[{"a":"Interstitial","b":"unit-1","h":["3","5"],"q":[{"a":"5","c":0.2,"f":"p~u"}],"ch":30}],"z":true,"ab":true}"""
        val config = Json { ignoreUnknownKeys = true }.decodeFromString(CoreConfig.serializer(), json)
        val unit: AdUnitConfig = config.adUnits.items.single()
        assertEquals("Interstitial", unit.formatId)
        assertEquals("unit-1", unit.b)
        assertEquals(listOf("3", "5"), unit.h.items)
        assertEquals("p~u", unit.q.items.single().adUnitId)
        assertEquals(30L, unit.ch)
        assertEquals(true, config.z && config.ab)
    }

    @Test
    fun apiClientSendsEveryUrlToTheConfiguredServer() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/user-module/v7/getAppIdAdUnitsMap") { exchange ->
            val body = "query=${exchange.requestURI.rawQuery}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            System.setProperty("crackle.api.baseUrl", "http://127.0.0.1:${server.address.port}")
            val ok = runBlocking {
                ApiClient.request("https://api.example/user-module/v7/getAppIdAdUnitsMap", "GET", params = mapOf("cc" to "US", "x" to null))
            }
            assertEquals("query=cc=US", ok.data)
            val missing = runBlocking { ApiClient.request("https://api.example/none", "GET") }
            assertNull(missing.data)
        } finally {
            System.clearProperty("crackle.api.baseUrl")
            server.stop(0)
        }
    }
}
