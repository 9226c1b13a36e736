/*
 * Drives the SDK's rewarded and interstitial ads end to end under Robolectric against a local
 * StandInBidServer, whose base URL reaches the SDK through the crackle.api.baseUrl system
 * property. Each test passes a server to start, which also runs AlteNia.init and waits for its
 * callback. The test then loads an ad, checks the bid request the server recorded and shows the ad
 * by building the activity named in the started intent. Both listeners append to one shared events
 * list, so assertions match strings such as "loaded 1.5". Tracking is checked by polling the
 * server's recorded paths, since the pings arrive asynchronously.
 */
package tech.jalvalor.altenia

import ads.util.AdErrorCode
import ads.util.TrackingHelper
import android.app.Activity
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray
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
import tech.jalvalor.altenia.ads.CrackleRtbInterstitialAd
import tech.jalvalor.altenia.ads.CrackleRtbRewardedAd
import tech.jalvalor.altenia.backend.StandInBidServer
import tech.jalvalor.altenia.data.AdDataFullScreen
import tech.jalvalor.altenia.data.CrackleReward
import tech.jalvalor.altenia.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.altenia.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.altenia.vast.ShowFullScreenVideo
import ui.ViewIds

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RtbFullScreenTest {

    /**
     * Assigned only by start and read unconditionally by stop, so every test must call start
     * before it can finish.
     */
    private lateinit var server: StandInBidServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A thread-safe list, because listener callbacks append to it while the test thread reads it
     * inside waitFor.
     */
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun stop() {
        System.clearProperty("crackle.api.baseUrl")
        server.stop()
    }

    /** Starts [bidServer] and the SDK. */
    private fun start(bidServer: StandInBidServer) {
        server = bidServer
        // The property is set before AlteNia.init runs, so the SDK sends its requests to this
        // server.
        System.setProperty("crackle.api.baseUrl", server.start())
        var started = false
        AlteNia.init(app) { started = true }
        waitFor("init") { started }
    }

    /**
     * Polls the condition and fails after 10 seconds. Each round idles the main looper so that
     * posted callbacks run, then sleeps so that background threads can make progress.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun requested(path: String) = server.requests.any { it.path == path }

    /** The impression of the one bid request of [type], whose device and regulation are filled. */
    private fun sentImpression(type: Int): JSONObject {
        // single() also asserts that exactly one bid request of this type was sent; zero or two
        // requests fail here.
        val sent = JSONObject(server.requests.single { it.path == "/v1/bid/$type" }.body)
        assertTrue(sent.getJSONObject("device").has("ifa") && sent.getJSONObject("regulation").has("gdpr"))
        return sent.getJSONObject("imp")
    }

    /** A bid server that has only the HTML bid, with [timing] as its "oP" when given. */
    private fun htmlBidServer(timing: String? = null): StandInBidServer {
        // Element 0 of the stub list is the bid the tests expect as the HTML one (cpm 1.5, tracked
        // as bid-html-1). Writing it alone into a fresh temp directory gives a server with no VAST
        // bid to fall back on.
        val bid = JSONArray(File("stubs/tech/jalvalor/altenia/backend/bids.json").readText()).getJSONObject(0)
        // The given text replaces the bid's "oP" object; it must parse as a JSON object, or
        // JSONObject throws.
        timing?.let { bid.put("oP", JSONObject(it)) }
        val dir = Files.createTempDirectory("bids").toFile()
        File(dir, "bids.json").writeText(JSONArray().put(bid).toString())
        return StandInBidServer(dir)
    }

    /**
     * Each callback is recorded as a string, with the cpm and the reward amount embedded so that
     * tests can assert values and not just the order of events.
     */
    private val rewardedListener = object : CrackleRtbRewardedAdListener {
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) { events += "loaded ${adData.cpm}" }
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) { events += "failed ${error.code}" }
        override fun onAdFailedToDisplay(errMsg: String) { events += "displayFailed" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onUserRewarded(reward: CrackleReward) { events += "rewarded ${reward.amount}" }
    }

    private val interstitialListener = object : CrackleRtbInterstitialAdListener {
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) { events += "loaded ${adData.cpm}" }
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) { events += "failed ${error.code}" }
        override fun onAdFailedToDisplay(errMsg: String) { events += "displayFailed" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
    }

    @Test
    fun rewardedPlaysTheVideoBidAndRewards() {
        start(StandInBidServer())
        val ad = CrackleRtbRewardedAd("unit-r", true)
        ad.setListener(rewardedListener)
        // The 0.5 passed here comes back as the impression's "bF" in the request, as asserted
        // below.
        ad.load(app, 0.5, 5000L)
        // Type 3 gets the VAST bid first; its video is cached before the show.
        waitFor("load") { "loaded 2.5" in events }
        waitFor("video cached") { ad.localVideoUrl.startsWith("file://") }
        assertTrue(ad.isReady())
        val imp = sentImpression(3)
        assertEquals("unit-r", imp.getString("tagId"))
        assertEquals(0.5, imp.getDouble("bF"), 0.0)
        assertTrue("no banner in a full-screen request", !imp.has("bn"))

        // show starts the player through the application; Robolectric only records that intent, so
        // the test reads it and builds the activity itself.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(host)
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ShowFullScreenVideo::class.java.name, intent.component?.className)
        assertEquals("video/mp4", intent.getStringExtra("videoType"))
        assertEquals(ad.localVideoUrl, intent.getStringExtra("localVideoUrl"))

        val player = Robolectric.buildActivity(ShowFullScreenVideo::class.java, intent).setup().get()
        val webView = player.webView!!
        // The player page has loaded (the video template with the cached video) and starts.
        waitFor("player page") { shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains(ad.localVideoUrl) == true }
        // Robolectric's WebView never finishes loading a page, so onPageFinished is called by
        // hand. The calls after it replay what the playing page would report, in playback order.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        player.trackStart(15.0, "320", "480", "block", true)
        player.trackImpression()
        player.trackFirstQuartile()
        player.handleClickVideo(100, 200)
        // The close button after the countdown gives the reward and, with no end card to show, closes.
        player.handleClickSkip()
        shadowOf(Looper.getMainLooper()).idle()

        // containsAll, not equality, so extra or reordered callbacks don't fail the test; the list
        // itself is the failure message.
        assertTrue(events.toString(),
            events.containsAll(listOf("displayed", "impression", "clicked", "rewarded 1", "dismissed")))
        assertTrue(player.isFinishing)
        // Each action pings twice, once for the bid's own tracking path and once for the URL from
        // the VAST markup.
        waitFor("impression, quartile, click and reward pings") {
            requested("/track/impression/bid-vast-1") && requested("/track/vast/impression") &&
                requested("/track/q1/bid-vast-1") && requested("/track/vast/event/firstQuartile") &&
                requested("/track/click/bid-vast-1") && requested("/track/vast/click") &&
                requested("/track/reward/bid-vast-1")
        }
    }

    @Test
    fun interstitialShowsTheHtmlBidInTheStaticActivity() {
        start(htmlBidServer())

        val ad = CrackleRtbInterstitialAd(app, "unit-i")
        ad.listener = interstitialListener
        ad.loadAd()
        waitFor("load") { "loaded 1.5" in events }
        assertTrue(ad.isReady)
        // Interstitials are requested as type 2 and rewarded ads as type 3, as the bid paths
        // asserted in these tests show.
        assertEquals("unit-i", sentImpression(2).getString("tagId"))

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(host)
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ShowFullScreenStatic::class.java.name, intent.component?.className)
        // HTML markup reaches the static activity through the "ad_markup" extra, not a file URL as
        // in the video case.
        assertTrue(intent.getStringExtra("ad_markup")!!.contains("AlteNia stand-in banner"))

        val static = Robolectric.buildActivity(ShowFullScreenStatic::class.java, intent).setup().get()
        val webView = static.webView!!
        // Unlike the video player, the markup is already loaded when setup returns, so no wait is
        // needed here.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("AlteNia stand-in banner"))
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertTrue(events.toString(), events.containsAll(listOf("displayed", "impression")))
        waitFor("impression ping") { requested("/track/impression/bid-html-1") }

        // The page's countdown ends: the close button shows and closes the ad.
        static.enableCloseActivity()
        val close = static.findViewById<ImageView>(ViewIds.closeButtonId)
        assertEquals(ImageView.VISIBLE, close.visibility)
        // The click alone both reports the dismissal and finishes the activity.
        close.performClick()
        assertTrue(events.toString(), "dismissed" in events)
        assertTrue(static.isFinishing)
    }

    @Test
    fun aBidsSkipCountRefusesTheNextLoadOfItsTypeAsNoBid() {
        // Each bid tells the SDK to skip the next bid request of its ad type ("oP" "bR").
        start(htmlBidServer("""{"bR":1}"""))
        // Builds new ad objects each time, so the second round can't be served from anything held
        // by the first round's ads.
        fun loadBoth() {
            CrackleRtbRewardedAd("unit-r", true).apply { setListener(rewardedListener) }.load(app, 0.0, 5000L)
            CrackleRtbInterstitialAd(app, "unit-i").apply { listener = interstitialListener }.loadAd()
        }
        loadBoth()
        // Also waits for the two TrackingHelper counters to reach 1, so the bid's "oP" is known to
        // be applied before the second round starts.
        waitFor("both loads and their timing config") {
            events.count { it == "loaded 1.5" } == 2 &&
                TrackingHelper.videoSizeSetting.get() == 1 && TrackingHelper.videoDurationSettingAlt.get() == 1
        }

        loadBoth()
        // The second round fails as NO_BID without reaching the server: each bid path is requested
        // exactly once across both rounds.
        waitFor("no bids") { events.count { it == "failed ${AdErrorCode.NO_BID.code}" } == 2 }
        assertEquals(1, server.requests.count { it.path == "/v1/bid/2" })
        assertEquals(1, server.requests.count { it.path == "/v1/bid/3" })
    }

    @Test
    fun vastMarkupPlaysTheMediaFileTypeThePlayersPreferFirst() {
        start(StandInBidServer())
        val base = System.getProperty("crackle.api.baseUrl")
        val vast = JSONArray(File("stubs/tech/jalvalor/altenia/backend/bids.json").readText()).getJSONObject(1)
            .getString("adm").replace("{{BASE}}", base)
        val webm = """<MediaFile delivery="progressive" type="video/webm" width="640" height="960"><![CDATA[$base/media/video.webm]]></MediaFile>"""
        val ad = CrackleRtbRewardedAd(app, "unit-r")
        ad.setListener(rewardedListener)
        // Putting the webm file first in MediaFiles shows that the choice goes by media type, not
        // by position.
        ad.load(app, vast.replace("<MediaFiles>", "<MediaFiles>$webm"))
        // Markup loaded without a bid carries no price, hence "loaded 0.0".
        waitFor("load") { "loaded 0.0" in events }
        assertEquals("$base/media/video.mp4", ad.selectedMediaFile?.url)
    }
}
