/*
 * Tests the SDK's reporting paths under Robolectric: stats uploaded in chunks, the ad-unit map
 * fetch with its staleness and retry rules, and error logs. Most tests use TestHost's backend,
 * which records each request. Two tests start a local HttpServer to refuse or fail chosen requests
 * and point crackle.api.baseUrl at it. The state under test lives in singletons (AdCache.config,
 * AdStatsTracker.statsData, ErrorReporter), so each test sets the fields it relies on before
 * calling the code, and stopBackend clears the base URL afterwards.
 */
package tech.jalvalor.core_sdk

import ad.cache.AdCache
import ad.cache.AdStatsTracker
import ad.cache.ConfigFetcher2
import ad.cache.ErrorReporter
import ad.cache.SdkInitializer
import ad.cache.syncAdUnits
import androidx.datastore.preferences.core.edit
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.TestHost.waitFor
import tech.jalvalor.core_sdk.core.CoreConfig
import tech.jalvalor.core_sdk.core.TimedPayload
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

/** Job 11: stats upload, ad-unit sync and error logs to the SDK's server (the stand-in backend). */
@RunWith(RobolectricTestRunner::class)
class ReportingTest {
    private val backend = TestHost.backend()
    private val app = TestHost.app()
    /**
     * Decoded from the same stub file that the retry test's server sends as its map; tests copy it
     * with changed fields to set up each case.
     */
    private val serverConfig = ConfigFetcher2.json.decodeFromString(
        CoreConfig.serializer(), File("stubs/tech/jalvalor/backend/adunits.json").readText()
    )

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("crackle.api.baseUrl")
    }

    private fun bodies(path: String) = backend.requests.filter { it.path == path }.map { JSONObject(it.body) }

    /**
     * Yesterday's UTC date in the dd-MM-yyyy form that day entries are named with; the upload's
     * "g" field is expected to carry it.
     */
    private val yesterday = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() - 86_400_000L))

    /** Records a load of the GMA adapter and [more] requested units as the engine does, then lets the day end. */
    private fun recordADayOfStats(more: Int): TimedPayload {
        AdCache.config = serverConfig
        AdStatsTracker.statsData = TimedPayload()
        // One full load of the interstitial unit: a request, a request to network "3" and a load
        // that took 800 ms.
        AdStatsTracker.recordRequest("stand-in-interstitial")
        AdStatsTracker.recordSspRequest("stand-in-interstitial", "3", true)
        AdStatsTracker.recordLoaded(System.currentTimeMillis() - 800, true, "stand-in-interstitial", "3")
        (1..more).forEach { AdStatsTracker.recordRequest("unit-$it") }
        val stats = AdStatsTracker.statsData
        // Recording is asynchronous, so this waits until the single day entry has all items and
        // the first one counts its load.
        assertTrue(waitFor { stats.meta.items.singleOrNull()?.options?.items?.size == more + 1 && stats.meta.items[0].options.items[0].counts.loaded == 1L })
        // The day ends: today's entry becomes yesterday's and a sync interval has passed.
        stats.meta.items[0] = stats.meta.items[0].copy(name = yesterday)
        // The interval plus 1 ms in the past, so the sync treats the interval as elapsed.
        stats.lastSyncTime = System.currentTimeMillis() - serverConfig.syncIntervalMillis - 1
        return stats
    }

    @Test
    fun yesterdaysLoadsGoUpInChunksOfTenAndAreMarkedUsed() {
        // 22 extra units plus the interstitial make 23 items, which go up as chunks of 10, 10 and
        // 3.
        val stats = recordADayOfStats(22)
        runBlocking { ConfigFetcher2(app).syncAdUnits(app) }

        val uploads = bodies("/user-module/v2/saveSDKAdUnitData")
        // Empty "a" arrays are dropped because some uploads carry only the "b" part, which is
        // checked separately below.
        val unitChunks = uploads.map { it.getJSONArray("a") }.filter { it.length() > 0 }
        assertEquals(listOf(10, 10, 3), unitChunks.map { it.length() })
        val load = unitChunks[0].getJSONObject(0)
        assertEquals(listOf(app.packageName, "1.2.7", yesterday, "stand-in-interstitial", "1", "1"),
            listOf(load["a"], load["b"], load["g"], load["h"], load["m"], load["o"]))
        val sspLoad = uploads.map { it.getJSONArray("b") }.single { it.length() > 0 }.getJSONObject(0)
        assertEquals(listOf("stand-in-interstitial", "3", "1", "1"), listOf(sspLoad["h"], sspLoad["i"], sspLoad["r"], sspLoad["t"]))
        assertTrue(stats.meta.items[0].options.items.all { it.used })

        // Everything sent is marked used, so the next sync has nothing to send.
        stats.lastSyncTime = 0
        runBlocking { ConfigFetcher2(app).syncAdUnits(app) }
        assertEquals(uploads.size, bodies("/user-module/v2/saveSDKAdUnitData").size)
    }

    /** Only the items of a chunk the server took are marked used; a refused chunk goes up with the next sync. */
    @Test
    fun aRefusedChunkIsSentAgainByTheNextSync() {
        val sizes = CopyOnWriteArrayList<Int>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/user-module/v2/saveSDKAdUnitData") { exchange ->
            sizes.add(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getJSONArray("a").length())
            // the second upload is refused
            exchange.sendResponseHeaders(if (sizes.size == 2) 500 else 200, -1)
            exchange.close()
        }
        server.start()
        try {
            System.setProperty("crackle.api.baseUrl", "http://127.0.0.1:${server.address.port}")
            val stats = recordADayOfStats(22)
            runBlocking { ConfigFetcher2(app).syncAdUnits(app) }
            // 13 = 10 + 3: only the accepted chunks are marked used.
            assertEquals(13, stats.meta.items[0].options.items.count { it.used })
            stats.lastSyncTime = 0
            runBlocking { ConfigFetcher2(app).syncAdUnits(app) }
            // The 0 is an upload with an empty "a" array. The last 10 is the refused chunk, sent
            // again by the second sync.
            assertEquals(listOf(10, 10, 3, 0, 10), sizes)
            assertTrue(stats.meta.items[0].options.items.all { it.used })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun adUnitSyncFetchesTheMapWithTheSavedCounterAndKeepsIt() {
        // changeCounter 7 and the saved version must appear in the fetch query; changeCounter 1
        // after the fetch marks the fetched map as applied.
        AdCache.config = serverConfig.copy(changeCounter = 7)
        AdStatsTracker.statsData.savedVersion = "1.2.7"
        val before = System.currentTimeMillis()
        ErrorReporter.start(app)
        assertTrue(waitFor { AdCache.config.changeCounter == 1 })

        val query = backend.requests.first { it.path == "/user-module/v7/getAppIdAdUnitsMap" }.query!!
        assertTrue(query, query.contains("appId=${app.packageName}") && query.contains("version=1.2.7") && query.contains("changeCounter=7"))
        // q is set to the time of the fetch, so it can't be earlier than before.
        assertTrue(AdCache.config.q >= before)
        // Saving is asynchronous, so this waits until the stored map has the same q as the live
        // one.
        assertTrue(waitFor { runBlocking { ConfigFetcher2(app).getAdUnits() }.q == AdCache.config.q })
        val saved = runBlocking { ConfigFetcher2(app).getAdUnits() }
        assertEquals("stand-in-interstitial", saved.adUnits.items.first { it.formatId == "Interstitial" }.b)
    }

    @Test
    fun errorLogsAreSentOnlyWhenTheConfigEnablesThem() {
        AdCache.config = serverConfig.copy(errorLogEnabled = false)
        // Sent while logging is disabled, so it must never reach the server; the single() filter
        // below relies on that.
        ErrorReporter.reportError("quiet failure", "TEST_EXCEPTION")
        AdCache.config = serverConfig
        ErrorReporter.reportError("loud failure", "TEST_EXCEPTION", "7")

        assertTrue(waitFor { bodies("/logger/v1/saveAdFailLog").any { it["errorMsg"] == "loud failure" } })
        val logs = bodies("/logger/v1/saveAdFailLog").filter { it["type"] == "TEST_EXCEPTION" }
        val log = logs.single()
        assertEquals(listOf("7", "0.1.2.7"), listOf(log["errorCode"], log["version"]))
        assertTrue(log.getString("requestBody").contains("&apiLevel=35"))
        // Neither report is left pending: one was sent and the other was dropped.
        assertFalse(ErrorReporter.pendingReports.any { it.errorMsg.endsWith("failure") })
    }

    /** SdkInitializer fetches the map again only when the saved one is c ms old (either way) or from another version. */
    @Test
    fun theMapIsFetchedAgainOnlyWhenTheSavedOneIsStale() {
        // Saves a map fetched fetchedAgo ms earlier along with a saved version, then runs
        // SdkInitializer. It waits for the server-config request and network "5", then sleeps 500
        // ms so that a map fetch, if one is coming, has time to arrive. Returns whether the map
        // was fetched.
        fun startWithSaved(fetchedAgo: Long, version: String): Boolean {
            backend.requests.clear()
            runBlocking {
                ConfigFetcher2(app).dataStore.edit {
                    it[ConfigFetcher2.adUnitsKey] = ConfigFetcher2.json.encodeToString(
                        CoreConfig.serializer(), serverConfig.copy(q = System.currentTimeMillis() - fetchedAgo))
                    it[ConfigFetcher2.sdkData] = ConfigFetcher2.json.encodeToString(
                        TimedPayload.serializer(), TimedPayload(savedVersion = version))
                }
                SdkInitializer.run(app)
            }
            waitFor { backend.requests.any { it.path.startsWith("/user-module/getServerConfig/") } && AdCache.sspMap.containsKey("5") }
            Thread.sleep(500)
            return backend.requests.any { it.path == "/user-module/v7/getAppIdAdUnitsMap" }
        }
        val c = serverConfig.c
        // 60 s inside the window with the same version: the saved map is kept.
        assertFalse(startWithSaved(c - 60_000, "1.2.7"))
        // Saved "in the future" (the clock was set back) beyond the window counts as stale.
        assertTrue(startWithSaved(-(c + 60_000), "1.2.7"))
        // Fresh but saved by another version: fetched again.
        assertTrue(startWithSaved(60_000, "1.2.6"))
    }

    /** A failed fetch is retried after getRetryDelayMillis (1 s first) only while no config window is set (c == 0). */
    @Test
    fun aFailedFetchIsRetriedOnlyWithoutAConfigWindow() {
        val hits = CopyOnWriteArrayList<Long>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/user-module/v7/getAppIdAdUnitsMap") { exchange ->
            hits.add(System.currentTimeMillis())
            // the first request fails; later ones get the map
            val body = if (hits.size == 1) ByteArray(0) else File("stubs/tech/jalvalor/backend/adunits.json").readBytes()
            // A length of -1 sends no body; the first hit gets 503 and an empty body.
            exchange.sendResponseHeaders(if (hits.size == 1) 503 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        server.start()
        try {
            System.setProperty("crackle.api.baseUrl", "http://127.0.0.1:${server.address.port}")
            AdCache.config = serverConfig.copy(changeCounter = 7)
            ErrorReporter.start(app)
            // With the stub's window set, the failed fetch isn't retried within 2 s, so exactly
            // one hit arrives.
            Thread.sleep(2_000)
            assertEquals(1, hits.size)

            hits.clear()
            // With c = 0 the failure is retried and the second hit gets the map, so changeCounter
            // becomes 1.
            AdCache.config = serverConfig.copy(c = 0, changeCounter = 7)
            ErrorReporter.start(app)
            assertTrue(waitFor { AdCache.config.changeCounter == 1 })
            assertEquals(2, hits.size)
            // The retry waits at least the first delay of 1 s.
            assertTrue(hits[1] - hits[0] >= 1_000)
        } finally {
            server.stop(0)
        }
    }
}
