package tech.jalvalor.s13

import ad.cache.AdCache
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import tech.jalvalor.altenia.AlteNia
import tech.jalvalor.altenia.ShowFullScreenStatic
import tech.jalvalor.altenia.ads.CrackleRtbInterstitialAd
import tech.jalvalor.altenia.ads.CrackleRtbMrecVideo
import tech.jalvalor.altenia.backend.StandInBidServer
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.TestHost
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/** Robolectric's WebView runs no script; this one answers the page-content script with the markup it was given. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script itself is ignored. The callback gets the data last passed to
        // loadDataWithBaseURL, JSON-quoted the way a script's string result would be, or a quoted
        // empty string when nothing was loaded.
        callback?.onReceiveValue(JSONObject.quote(lastLoadDataWithBaseURL?.data ?: ""))
    }
}

/** The in-house adapter: started by the SDK, and its HTML, RTB and video routes as the engine calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [PageWebView::class])
class ZZS13Test {
    /**
     * A getter rather than a stored value, so each access reads the Application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val ssp get() = ZZS13.getInstance()
    /**
     * A copy-on-write list, because the SDK can call listeners from background threads while
     * waitFor reads the list on the test thread.
     */
    private val events = CopyOnWriteArrayList<String>()

    private val bannerListener = object : CrackleNewAdViewAdListener {
        // Records the size so tests can tell formats apart, e.g. "banner 320x50" for the route "1"
        // banner and "banner 320x100" for the route "4" one.
        override fun onAdLoaded(crackleAd: CrackleAd) { events += "banner ${crackleAd.width}x${crackleAd.height}" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "banner failed ${adsError.message}" }
        override fun onAdClicked() {}
        override fun onAdImpression() {}
    }
    private val fullScreenListener = object : CrackleNewAdListener {
        // The eCpm is the cpm given to loadInterstitial, so a load at 1.0 shows up as "loaded
        // 1.0".
        override fun onAdLoaded(eCpm: Double) { events += "loaded $eCpm" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.message}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "show failed" }
        override fun onAdDismissed() {}
        override fun onAdClicked() {}
        override fun onAdImpression() { events += "impression" }
    }

    /** The cfg the engine passes: the fields of the in-house ad the server sent (route in placementId, keywords in zoneId). */
    private fun cfg(route: String, keywords: String = "") = ErrorLog2(adId = "house-ad-1", placementId = route, zoneId = keywords)
        .let { listOf(it.adId, it.creativeId, it.campaignId, it.placementId, it.siteId, it.zoneId) }

    /**
     * Loads exactly one format through the banner listener; every argument other than content,
     * format and cfg is the same on each call.
     */
    private fun loadBanner(content: String, format: AdFormat, cfg: List<String>) = ssp.loadBannerAd(
        app, content, listOf(format), bannerListener, {}, {}, 2.0, cfg, emptyMap(), 10_000L, 0L, Bundle(), 0, 0L,
        false, "stand-in-banner", "request-1", false, false
    )

    private fun loadInterstitial(content: String, cpm: Double, cfg: List<String>) = ssp.loadInterstitialAd(
        app, content, fullScreenListener, {}, {}, cpm, cfg, emptyMap(), 10_000L, 0L, Bundle(), 0, 0L,
        "stand-in-interstitial", false, false
    )

    /** Runs the main looper, its clock included (the content checks are delayed), until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Unlike TestHost.waitFor, this fails the test on timeout and prints every event seen so
        // far.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what: $events", System.currentTimeMillis() < deadline)
            // idleFor moves the looper clock forward 20 ms per pass, so posts delayed by the
            // content checks become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The real sleep gives background threads time to post their results.
            Thread.sleep(10)
        }
    }

    @After
    fun stop() {
        // Clears the base URL that TestHost.backend or the RTB test set for this sandbox.
        System.clearProperty("crackle.api.baseUrl")
    }

    /** In a sandbox of its own (another instrumented package), so the other tests' SDK is not started yet. */
    @Test
    @Config(instrumentedPackages = ["tech.jalvalor.s13"])
    fun sdkStartRegistersAndInitialisesTheAdapter() {
        // TestHost.backend sets the base URL and an internet-capable network before initialize
        // runs.
        val backend = TestHost.backend()
        try {
            CrackleSdk.initialize(app) {}
            // adunits.json lists "13"; its init starts the AlteNia SDK.
            waitFor("ZZS13 started") { AdCache.sspMap["13"] === ssp && AlteNia.isInitialized.get() }
        } finally {
            // The backend is stopped even when the wait times out.
            backend.stop()
        }
    }

    @Test
    fun htmlAndLoaderRoutesLoadAndTheVideoRouteIsUnavailable() {
        val page = "<div>In-house ad</div>"
        loadBanner(page, AdFormat.B(), cfg("1", "In-house ad"))
        loadInterstitial(page, 1.0, cfg("1", "<div>In-house"))
        // Route "3" needs the video provider tech.jalvalor.s8.ZZS8, which this build has not got.
        loadBanner("video-unit", AdFormat.RB, cfg("3"))
        // Route "4" loads through BannerAdLoader (a stand-in).
        loadBanner("loader-unit", AdFormat.LB(), cfg("4"))
        // All four loads run at once, and their callbacks can arrive in any order, so only
        // membership is checked. The route "3" banner fails with "Internal Error".
        waitFor("loads") { events.containsAll(listOf("banner 320x50", "loaded 1.0", "banner failed Internal Error", "banner 320x100")) }
        // Cached ads of this adapter are lists; for a route "1" interstitial the first element is
        // the WebView holding the page.
        assertTrue(AdCache.cachedAds.any { it.ssp == "13" && it.adFormat == AdFormat.I && (it.ad as List<*>)[0] is WebView })
    }

    @Test
    fun aBannerClickOpensItsLandingPageOnce() {
        // The third cfg element is the landing page that a click should open.
        val client = ssp.clickWebViewClient(bannerListener, listOf(null, "", "https://landing.example/"), app, fullScreenListener)
        val click = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://ad.example/click")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the WebView does not load the click URL itself.
        assertTrue(client.shouldOverrideUrlLoading(WebView(app), click))
        assertEquals("https://landing.example/", shadowOf(app).nextStartedActivity.dataString)
        // A second poll that comes back empty shows the click started only one activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun rtbRouteLoadsTheMrecVideoAndTheBidServersInterstitial() {
        // A bid server with only the HTML bid, so the interstitial shows in ShowFullScreenStatic.
        val bids = JSONArray(File("stubs/tech/jalvalor/altenia/backend/bids.json").readText())
        val dir = Files.createTempDirectory("bids").toFile()
        // Only the HTML bid is written, so the interstitial's bid response can only be the HTML
        // one.
        File(dir, "bids.json").writeText(JSONArray().put(bids.getJSONObject(0)).toString())
        val server = StandInBidServer(dir)
        val base = server.start()
        System.setProperty("crackle.api.baseUrl", base)
        try {
            // AlteNia has to be initialised before either RTB load.
            ssp.init(app, "", "", 0, "", {})
            waitFor("AlteNia") { AlteNia.isInitialized.get() }

            loadBanner(bids.getJSONObject(1).getString("adm").replace("{{BASE}}", base), AdFormat.RB, cfg("2"))
            loadInterstitial("unit-i", 1.5, cfg("2"))
            waitFor("loads") { events.containsAll(listOf("banner 300x250", "loaded 1.5")) }
            assertTrue(AdCache.cachedAds.any { it.ssp == "13" && (it.ad as List<*>)[0] is CrackleRtbMrecVideo })

            // The second element of the cached list is the route, "2" here, which separates this
            // ad from interstitials left by other loads.
            val ad = AdCache.cachedAds.first { it.ssp == "13" && it.adFormat == AdFormat.I && (it.ad as List<*>)[1] == "2" }.ad
            val rtbAd = (ad as List<*>)[0] as CrackleRtbInterstitialAd
            // The load callback can come before the bid response arrives, so readiness is awaited
            // on its own.
            waitFor("the bid") { rtbAd.isReady }
            assertTrue(server.requests.any { it.path == "/v1/bid/2" })

            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            ssp.showInterstitialAd(host, ad, null, fullScreenListener, {}, {}, 0)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(ShowFullScreenStatic::class.java.name, intent.component?.className)
            val static = Robolectric.buildActivity(ShowFullScreenStatic::class.java, intent).setup().get()
            // Robolectric loads no page, so onPageFinished is called by hand; that call produces
            // the impression event checked below.
            shadowOf(static.webView!!).webViewClient.onPageFinished(static.webView, null)
            assertTrue(events.toString(), events.containsAll(listOf("displayed", "impression")))
        } finally {
            server.stop()
        }
    }
}
