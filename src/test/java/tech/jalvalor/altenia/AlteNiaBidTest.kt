/*
 * Tests AlteNia's bid path against a local server under Robolectric. Setup writes consent keys
 * into the default shared preferences, points the SDK at the server through a system property, and
 * blocks until `AlteNia.init` calls back. One test checks the JSON body of a banner bid request,
 * decodes the two returned bids, and then sends an impression ping and an error log. The other
 * sets a per-minute limit and a back-off time through `TrackingHelper.applyTimingConfig`, and
 * checks that refused requests never reach the server. Both tests read `server.requests`, which
 * records the path and body of each request.
 */
package tech.jalvalor.altenia

import ads.util.TrackingHelper
import android.os.Looper
import android.preference.PreferenceManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.bidding.BidRequestManager
import app.vast.VastResolver
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import network.BidApiService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.jalvalor.altenia.backend.StandInBidServer
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AlteNiaBidTest {

    private val server = StandInBidServer()
    /**
     * The server's base URL; the video test expects the returned media URL to start with it.
     */
    private lateinit var base: String

    @Before
    fun start() {
        base = server.start()
        // This is set before `init`, so initialisation and every later bid go to the local server.
        System.setProperty("crackle.api.baseUrl", base)
        // The consent a CMP leaves in the default preferences, read once by AlteNia.init.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("IABTCF_TCString", "tcf-consent").putInt("IABTCF_gdprApplies", 1)
            .putString("IABGPP_HDR_GppString", "gpp-string").putString("IABUSPrivacy_String", "1YNN").commit()
        // `init` reports completion through the callback, and the wait fails the test if that
        // takes longer than 10 s.
        var called = false
        AlteNia.init(RuntimeEnvironment.getApplication()) { called = true }
        waitFor("init") { called }
    }

    @After
    fun stop() {
        System.clearProperty("crackle.api.baseUrl")
        server.stop()
    }

    /**
     * Unlike a silent poll, this fails with the given name on timeout. It idles the main looper
     * each pass so that posted callbacks can run.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun initThenBannerBidFromTheStandInServer() {
        assertTrue(AlteNia.initialized.get())
        val state = runBlocking {
            // The unit id, floor 0.5 and type 1 show up in the sent body as `tagId`, `bF` and the
            // path `/v1/bid/1`. The two sizes show up as the banner format list.
            BidRequestManager.fetchBid(
                RuntimeEnvironment.getApplication(), "unit-1", 0.5, 1,
                arrayListOf(AdSize(320, 50), AdSize(300, 250)), true
            )
        }

        // `single` also fails if more than one request went to that path.
        val sent = JSONObject(server.requests.single { it.path == "/v1/bid/1" }.body)
        val imp = sent.getJSONObject("imp")
        assertEquals("unit-1", imp.getString("tagId"))
        assertEquals(0.5, imp.getDouble("bF"), 0.0)
        assertEquals(2, imp.getJSONObject("bn").getJSONArray("format").length())
        // The banner's `w` is taken from the first size, 320 wide.
        assertEquals(320, imp.getJSONObject("bn").getInt("w"))
        assertEquals(RuntimeEnvironment.getApplication().packageName,
            sent.getJSONObject("app").getString("bundle"))
        val device = sent.getJSONObject("device")
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).id, device.getString("ifa"))
        assertTrue(device.getInt("w") > 0 && device.getInt("h") > 0 && device.getString("osv").isNotEmpty())
        val regulation = sent.getJSONObject("regulation")
        // The `gdpr`, `gpp` and `usP` values come from the preference keys written in setup; `cop`
        // is expected to be 0.
        assertEquals(listOf(0, 1, "gpp-string", "1YNN"),
            listOf("cop", "gdpr", "gpp", "usP").map { regulation.get(it) })
        assertEquals("tcf-consent", sent.getJSONObject("user").getString("consent"))
        assertTrue(sent.getBoolean("testNet"))

        // `data` holds the raw response text, a JSON list of bids.
        val bids = BidApiService.json.decodeFromString(ListSerializer(BidResponse.serializer()), state.data!!)
        assertEquals(2, bids.size)
        assertEquals("HTML", bids[0].creativeType)
        assertEquals(1.5, bids[0].price!!, 0.0)
        // The impression id taken from the tracker URL is also the last segment of the ping path
        // checked below.
        assertEquals("bid-html-1", TrackingHelper.extractImpressionId(bids[0].impressionTracker!!))
        assertEquals("VAST", bids[1].creativeType)
        val video = VastResolver().parseAdm(bids[1].adm!!).ads.single().inline.creatives[0].linear!!
        // The media URL is built on the server's own base URL.
        assertEquals("$base/media/video.mp4", video.mediaFiles.mediaFiles.single().url)

        // An impression ping and an error log reach the same server.
        BidRequestManager.pingUrl(bids[0].impressionTracker)
        BidRequestManager.addErrorLog("bid-html-1", "test error", "standin")
        waitFor("ping") { server.requests.any { it.path == "/track/impression/bid-html-1" } }
        waitFor("error log") {
            server.requests.any { it.path == "/v1/errorLogs" && it.body.contains("test error") }
        }
    }

    @Test
    fun perMinuteLimitAndBackOffDeadlineRefuseRequests() {
        val app = RuntimeEnvironment.getApplication()
        fun timing(type: Int, oP: String) =
            runBlocking { TrackingHelper.applyTimingConfig(app, Json.parseToJsonElement(oP).jsonObject, type) }
        // Returns the response data, or null when the SDK refused the request; `sent` counts the
        // requests that actually reached the server.
        fun bid(type: Int) = runBlocking { BidRequestManager.fetchBid(app, "unit-$type", 0.0, type, null, false) }.data
        fun sent(type: Int) = server.requests.count { it.path == "/v1/bid/$type" }

        // "rL": two requests a minute, the third in the same minute is refused.
        timing(3, """{"rL":2}""")
        // With a limit of two, three calls in quick succession give data, data, then null, and
        // only the first two reach the server.
        assertEquals(listOf(true, true, false), List(3) { bid(3) != null })
        assertEquals(2, sent(3))

        // "bT": no request until that many seconds have passed.
        timing(2, """{"bT":60}""")
        // With a back-off of 60 s, the very first call is refused and nothing is sent.
        assertNull(bid(2))
        assertEquals(0, sent(2))
    }
}
