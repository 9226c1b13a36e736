package tech.jalvalor.altenia

import ads.util.TrackingHelper
import android.app.Activity
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray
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

    private lateinit var server: StandInBidServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun stop() {
        System.clearProperty("crackle.api.baseUrl")
        server.stop()
    }

    /** Starts [bidServer], the SDK and debug mode (the stand-in ad id is all zeros). */
    private fun start(bidServer: StandInBidServer) {
        server = bidServer
        System.setProperty("crackle.api.baseUrl", server.start())
        var started = false
        AlteNia.init(app) { started = true }
        waitFor("init") { started }
        TrackingHelper.debugEnabled.set(true)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun requested(path: String) = server.requests.any { it.path == path }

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
        ad.load(app, 0.5, 5000L)
        // Type 3 gets the VAST bid first; its video is cached before the show.
        waitFor("load") { "loaded 2.5" in events }
        waitFor("video cached") { ad.localVideoUrl.startsWith("file://") }
        assertTrue(ad.isReady())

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
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        player.trackStart(15.0, "320", "480", "block", true)
        player.trackImpression()
        player.trackFirstQuartile()
        // The close button after the countdown gives the reward.
        player.handleClickSkip()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(events.toString(), events.containsAll(listOf("displayed", "impression", "rewarded 1")))
        waitFor("impression, quartile and reward pings") {
            requested("/track/impression/bid-vast-1") && requested("/vast/impression") &&
                requested("/track/q1/bid-vast-1") && requested("/vast/event/firstQuartile") &&
                requested("/track/reward/bid-vast-1")
        }
    }

    @Test
    fun interstitialShowsTheHtmlBidInTheStaticActivity() {
        // A bid server that has only the HTML bid.
        val stub = File("stubs/tech/jalvalor/altenia/backend/bids.json")
        val dir = Files.createTempDirectory("bids").toFile()
        File(dir, "bids.json").writeText(JSONArray().put(JSONArray(stub.readText()).getJSONObject(0)).toString())
        start(StandInBidServer(dir))

        val ad = CrackleRtbInterstitialAd(app, "unit-i")
        ad.listener = interstitialListener
        ad.loadAd()
        waitFor("load") { "loaded 1.5" in events }
        assertTrue(ad.isReady)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(host)
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ShowFullScreenStatic::class.java.name, intent.component?.className)
        assertTrue(intent.getStringExtra("ad_markup")!!.contains("AlteNia stand-in banner"))

        val static = Robolectric.buildActivity(ShowFullScreenStatic::class.java, intent).setup().get()
        val webView = static.webView!!
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("AlteNia stand-in banner"))
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertTrue(events.toString(), events.containsAll(listOf("displayed", "impression")))
        waitFor("impression ping") { requested("/track/impression/bid-html-1") }

        // The page's countdown ends: the close button shows and closes the ad.
        static.enableCloseActivity()
        val close = static.findViewById<ImageView>(ViewIds.closeButtonId)
        assertEquals(ImageView.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(events.toString(), "dismissed" in events)
        assertTrue(static.isFinishing)
    }
}
