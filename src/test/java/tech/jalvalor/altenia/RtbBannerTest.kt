package tech.jalvalor.altenia

import ads.util.AdErrorCode
import ads.util.TrackingHelper
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import banner.web.BannerWebView
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import tech.jalvalor.altenia.ads.CrackleRtbBannerView
import tech.jalvalor.altenia.ads.CrackleRtbMrecVideo
import tech.jalvalor.altenia.backend.StandInBidServer
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse
import tech.jalvalor.altenia.data.AdData
import tech.jalvalor.altenia.listeners.CrackleRtbBannerViewListener
import com.google.android.gms.ads.StandInControl as GmaControl

/** Robolectric's WebView keeps a zero frame; this one takes the frame its parent lays it out in. */
@Implements(WebView::class)
class FramedWebView : ShadowWebView() {
    @RealObject
    lateinit var real: WebView

    @ForType(View::class)
    interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, real).setFrame(left, top, right, bottom)
}

/** CrackleRtbBannerView against the stand-in bid server: HTML banner, cached VAST bid as MREC video, no bid. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [FramedWebView::class])
class RtbBannerTest {

    private val server = StandInBidServer()
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private class Recorder : CrackleRtbBannerViewListener {
        val events = mutableListOf<String>()
        var loaded: AdData? = null
        var failed: AdError? = null
        override fun onAdLoadSucceeded(adData: AdData) { loaded = adData }
        override fun onAdLoadFailed(errorCode: AdError, configParams: JsonObject?) { failed = errorCode }
        override fun onAdFailedToDisplay() { events += "failedToDisplay" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdImpression() { events += "impression" }
    }

    @Before
    fun start() {
        System.setProperty("crackle.api.baseUrl", server.start())
        TrackingHelper.eventLogger.bids.clear()
        // The MREC player needs a network that reaches the internet.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stop() {
        System.clearProperty("crackle.api.baseUrl")
        GmaControl.zeroAdId = false
        TrackingHelper.eventLogger.bids.clear()
        server.stop()
    }

    /** AlteNia starts once per sandbox and reads the device's ad id then. */
    private fun startAlteNia() {
        var started = false
        AlteNia.init(RuntimeEnvironment.getApplication()) { started = true }
        waitFor("init") { started }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    private fun bannerOnScreen(recorder: Recorder) = CrackleRtbBannerView(activity, true).apply {
        setAdUnit("unit-1")
        setAdSizes(listOf(AdSize(320, 50)))
        setListener(recorder)
        activity.setContentView(this)
    }

    private fun loadedData(view: WebView): String = shadowOf(view).lastLoadDataWithBaseURL?.data ?: ""

    @Test
    fun htmlBidIsRenderedAndReportsItsImpression() {
        startAlteNia()
        val recorder = Recorder()
        val banner = bannerOnScreen(recorder)
        banner.loadAndShowAd(5000)

        waitFor("load") { recorder.loaded != null }
        val imp = JSONObject(server.requests.single { it.path == "/v1/bid/1" }.body).getJSONObject("imp")
        assertEquals("unit-1", imp.getString("tagId"))
        assertEquals(AdData(1.5, 320, 50, 3600, "standin", null), recorder.loaded)

        // The markup is loaded once the banner is on screen, with the OM script injected.
        val web = banner.getChildAt(0) as BannerWebView
        waitFor("markup") { loadedData(web).contains("AlteNia stand-in banner") }
        assertTrue(loadedData(web).contains("Open Measurement"))

        // What the WebView reports when the page has loaded.
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        assertEquals(listOf("displayed", "impression"), recorder.events)
        waitFor("impression ping") { server.requests.any { it.path == "/track/impression/bid-html-1" } }
        waitFor("viewability ping") { server.requests.any { it.path == "/track/viewable/bid-html-1" } }

        // A tap on the creative's link is a click; the page itself never navigates.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://advertiser.example/landing"))
        assertEquals(listOf("displayed", "impression", "clicked"), recorder.events)
        waitFor("click ping") { server.requests.any { it.path == "/track/click/bid-html-1" } }

        // The second bid (VAST) is kept for a later load.
        assertEquals("VAST", TrackingHelper.eventLogger.bids.single().response!!.creativeType)
    }

    @Test
    fun cachedVastBidPlaysAsMrecVideo() {
        startAlteNia()
        bannerOnScreen(Recorder()).loadAndShowAd(5000)
        waitFor("first bid") { TrackingHelper.eventLogger.bids.isNotEmpty() }
        val cachedBid = TrackingHelper.eventLogger.bids.single().response!!

        val recorder = Recorder()
        val banner = bannerOnScreen(recorder)
        banner.loadAndShowAd(5000)
        waitFor("MREC load") { recorder.loaded != null }
        assertEquals(AdData(2.5, 320, 480, 3600, "standin", null), recorder.loaded)
        assertEquals("the cached bid needs no request", 1, server.requests.count { it.path.startsWith("/v1/bid/") })

        // The player page is the MREC template filled with the VAST media file.
        val video = banner.getChildAt(0) as CrackleRtbMrecVideo
        waitFor("player") { video.childCount > 0 && loadedData(video.getChildAt(0) as WebView).contains("/media/video.mp4") }
        val player = video.getChildAt(0) as WebView
        assertTrue(loadedData(player).contains("setPlayerConfig"))
        assertEquals(TrackingHelper.dpToPx(activity, 480f), player.layoutParams.height)
        // The bid's rendering params ("rP", an object) are the player's config.
        assertEquals(24, JSONObject(video.sessionId).getJSONObject("close").getInt("control_size"))

        // What the player page reports once loaded and playing: the bid's and the VAST impression,
        // quartile and click. The VAST impression URL's [CLIENTUA] puts a raw space in its query.
        shadowOf(player).webViewClient.onPageFinished(player, "about:blank")
        video.trackImpression()
        video.trackFirstQuartile()
        video.handleClickVideo(100, 200)
        assertEquals(listOf("impression", "clicked"), recorder.events)
        waitFor("impression, quartile and click pings") {
            listOf("/track/impression/bid-vast-1", "/track/vast/impression", "/track/q1/bid-vast-1",
                "/track/vast/event/firstQuartile", "/track/click/bid-vast-1", "/track/vast/click")
                .all { p -> server.requests.any { it.path == p } }
        }
        assertTrue(server.requests.any { it.path == "/track/vast/impression" && it.query!!.startsWith("ua=AlteNia/1.0") })

        // A bid the host hands in plays its own markup, in place of the first player.
        val handed = cachedBid.copy(adm = cachedBid.adm!!.replace("/media/video.mp4", "/media/handed.mp4"))
        banner.showAd(Json.encodeToString(BidResponse.serializer(), handed))
        waitFor("handed player") {
            val next = banner.getChildAt(0) as CrackleRtbMrecVideo
            next !== video && next.childCount > 0 && loadedData(next.getChildAt(0) as WebView).contains("/media/handed.mp4")
        }
        assertEquals(1, banner.childCount)
    }

    /** In a sandbox of its own (another instrumented package), so AlteNia starts with the all-zero ad id. */
    @Test
    @Config(instrumentedPackages = ["tech.jalvalor.altenia.listeners"])
    fun noBidFailsTheLoad() {
        // A device without an ad id (all zeros) gets no bid request.
        GmaControl.zeroAdId = true
        startAlteNia()
        val recorder = Recorder()
        bannerOnScreen(recorder).loadAndShowAd(5000)
        waitFor("failure") { recorder.failed != null }
        assertEquals(AdErrorCode.NO_BID, recorder.failed)
        assertTrue(server.requests.none { it.path.startsWith("/v1/bid/") })
    }
}
