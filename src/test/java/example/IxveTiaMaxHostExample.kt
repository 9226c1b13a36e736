/*
 * Exercises the IxveTia adapter through the MAX adapter interfaces. Each test creates it by class
 * name with an AppLovinSdk and loads an ad of one format; for full-screen formats it also shows
 * the ad, then checks what the server recorded. One server serves the whole class, and its address
 * reaches the SDK through the ixvetia.api.baseUrl system property, which must be set before any
 * adapter is built. Before each test bid.json is copied fresh and the recorded requests are
 * cleared; after each test AdapterActivityHolder is made to register again. Waiting is done by
 * polling while idling the main looper, and requests are matched by path and by text in their
 * body.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinSdk
import android.preference.PreferenceManager
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.admob.AdMobManager
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.ads.reward.IxveTiaReward
import com.evvilio.ads.reward.IxveTiaRewardedAdapterListener
import com.evvilio.backend.StandInIxveTiaServer
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.AdapterActivityHolder
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/**
 * A MAX host loads the IxveTia adapter by class name, starts it, loads an interstitial (bid request
 * to the stand-in IxveTia server -> AdMobManager -> Google stand-in) and shows it; then a rewarded ad,
 * a banner and a native ad the same way, and a bid answer without a unit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class IxveTiaMaxHostExample {

    /**
     * Held in the companion so that every test of the class shares one directory and one server.
     */
    companion object {
        // One server for the class: the SDK reads ixvetia.api.baseUrl once, when it builds its
        // Retrofit client. It answers from a copy of bid.json that a test may replace.
        private val dataDir: File = Files.createTempDirectory("ixvetia").toFile()
        private val server = StandInIxveTiaServer(dataDir)

        @BeforeClass @JvmStatic
        fun startServer() { System.setProperty("ixvetia.api.baseUrl", server.start()) }

        @AfterClass @JvmStatic
        fun stopServer() {
            // Cleared before stopping, so no later test class picks up an address that no longer
            // answers.
            System.clearProperty("ixvetia.api.baseUrl")
            server.stop()
        }
    }

    @Before
    fun start() {
        // The path is relative to the working directory. overwrite is needed because a copy
        // already exists after the first test, and aBidAnswerWithoutAUnitReachesTheLoadFailure
        // replaces it.
        File("stubs/com/evvilio/backend/bid.json").copyTo(File(dataDir, "bid.json"), overwrite = true)
        // Clearing the log keeps bidFor's single match limited to this test's requests.
        server.requests.clear()
    }

    @After
    fun stop() {
        // The loaders register AdapterActivityHolder once per process, on this test's Application;
        // Robolectric gives the next test a new one, so the holder is made to register again.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(AdapterActivityHolder)
        // isRegistered is static, so it is reset on the class with a null receiver.
        AdapterActivityHolder::class.java.getDeclaredField("isRegistered").apply { isAccessible = true }
            .setBoolean(null, false)
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so callbacks posted to it run;
     * the 20 ms sleep gives work on other threads time to finish.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after each failed poll, so a condition that never holds fails with a message
            // naming what it waited for.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** Waits until each of [events] of [format] has reached the stand-in server. */
    private fun waitForReports(format: String, vararg events: String) = waitFor("$format event reports") {
        // Worked case: for Banner with onAdLoaded and onAdImpression, each event needs its own
        // report whose body has adFormat Banner and that presentedEvent.
        events.all { e ->
            server.requests.any {
                it.path == "/impression-request" && it.body.contains("\"adFormat\":\"$format\"") &&
                    it.body.contains("\"presentedEvent\":\"$e\"")
            }
        }
    }

    /**
     * The adapter's constructor takes an AppLovinSdk built on the activity; the result is cast to
     * whichever MAX adapter interface a test needs.
     */
    private fun newAdapter(activity: Activity) = Class.forName("com.ixvetia.tech.IxveTiaMediationAdapterApplovin")
        .getConstructor(AppLovinSdk::class.java).newInstance(AppLovinSdk(activity)) as MaxAdapter

    /**
     * single fails on zero, or on two or more, bid requests for the format, so each test must send
     * exactly one per format it checks.
     */
    private fun bidFor(format: String) =
        server.requests.single { it.path == "/bid-request-v3" && it.body.contains("\"adFormat\":\"$format\"") }

    /**
     * One object implements both parameter interfaces, so the same builder feeds initialize and
     * every load. placement_name home is expected to show up as placementName in the bid body, and
     * doNotSell is passed through as given, null included.
     */
    private fun parameters(unitId: String, doNotSell: Boolean? = false) = object : MaxAdapterResponseParameters, MaxAdapterInitializationParameters {
        override fun getAdUnitId() = unitId
        override fun getThirdPartyAdPlacementId() = "ixvetia-placement"
        override fun getServerParameters() = Bundle()
        override fun getCustomParameters() = Bundle().apply { putString("placement_name", "home") }
        override fun hasUserConsent(): Boolean? = true
        override fun isDoNotSell(): Boolean? = doNotSell
        override fun getConsentString(): String? = null
    }

    @Test
    fun maxHostLoadsAndShowsAnIxveTiaInterstitial() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = newAdapter(activity)

        var status: MaxAdapter.InitializationStatus? = null
        // status is asserted right after this call, so the completion must be delivered before
        // initialize returns.
        adapter.initialize(parameters(""), activity) { s, message ->
            println("host: onCompletion($s, $message)")
            status = s
        }
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, status)

        var loaded = false
        var displayed = false
        var hidden = false
        val listener = object : MaxInterstitialAdapterListener {
            override fun onInterstitialAdLoaded() { println("host: onInterstitialAdLoaded"); loaded = true }
            // Either overload marks the load as done; this one also prints the creative_id extra.
            override fun onInterstitialAdLoaded(extraInfo: Bundle?) {
                println("host: onInterstitialAdLoaded(creative_id=${extraInfo?.getString("creative_id")})"); loaded = true
            }
            override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = println("host: onInterstitialAdLoadFailed($error)")
            override fun onInterstitialAdDisplayed() { println("host: onInterstitialAdDisplayed"); displayed = true }
            override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = println("host: onInterstitialAdDisplayFailed($error)")
            override fun onInterstitialAdClicked() = println("host: onInterstitialAdClicked")
            override fun onInterstitialAdHidden() { println("host: onInterstitialAdHidden"); hidden = true }
        }
        val interstitial = adapter as MaxInterstitialAdapter
        val params = parameters("max-interstitial-unit")
        // The load sends the bid request and reports back through listener.
        interstitial.loadInterstitialAd(params, activity, listener)
        waitFor("load") { loaded }

        interstitial.showInterstitialAd(params, activity, listener)
        // Waits for both flags, because display and hide arrive as separate callbacks.
        waitFor("display and dismissal") { displayed && hidden }

        // Only an interstitial is loaded here, so the log holds exactly one bid request.
        val bid = server.requests.single { it.path == "/bid-request-v3" }
        println("stand-in got: POST ${bid.path} ${bid.body}")
        assertTrue(bid.body.contains("\"adFormat\":\"Interstitial\"") && bid.body.contains("\"placementName\":\"home\""))
        // The five events expected in the reports after one show, including a revenue report.
        val events = listOf("onAdLoaded", "onAdShowedFullScreenContent", "onAdImpression", "revenue", "onAdDismissedFullScreenContent")
        // Unlike waitForReports, this does not filter by format, because only one format ran.
        waitFor("event reports") {
            events.all { e -> server.requests.any { it.path == "/impression-request" && it.body.contains("\"presentedEvent\":\"$e\"") } }
        }
        server.requests.filter { it.path == "/impression-request" }.forEach { println("stand-in got: POST ${it.path} ${it.body}") }
        // No request went to the /error path during the whole flow.
        assertTrue(server.requests.none { it.path == "/error" })
    }

    @Test
    fun maxHostLoadsAndShowsAnIxveTiaRewardedAdAndRewardsTheUser() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The same adapter class is used here through its rewarded interface.
        val rewarded = newAdapter(activity) as MaxRewardedAdapter
        val seen = mutableListOf<String>()
        var reward: MaxReward? = null
        val listener = object : MaxRewardedAdapterListener {
            override fun onRewardedAdLoaded() { seen += "loaded" }
            override fun onRewardedAdLoadFailed(error: MaxAdapterError) { seen += "loadFailed $error" }
            override fun onRewardedAdDisplayed() { seen += "displayed" }
            override fun onRewardedAdDisplayFailed(error: MaxAdapterError) { seen += "displayFailed $error" }
            override fun onRewardedAdClicked() { seen += "clicked" }
            override fun onRewardedAdHidden() { seen += "hidden" }
            override fun onUserRewarded(r: MaxReward) { seen += "rewarded"; reward = r }
        }
        val params = parameters("max-rewarded-unit", doNotSell = true)
        rewarded.loadRewardedAd(params, activity, listener)
        waitFor("load") { "loaded" in seen }
        // The host's do-not-sell answer reaches the Google request and its stored preference.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("gad_rdp", 0))
        // Shows with the same parameters that were used for the load.
        rewarded.showRewardedAd(params, activity, listener)
        waitFor("dismissal") { "hidden" in seen }
        println("host: $seen $reward")

        // The exact order: the reward arrives after display and before the ad is hidden, with no
        // click or failure entries.
        assertEquals(listOf("loaded", "displayed", "rewarded", "hidden"), seen)
        // The reward reaches the host with amount 1 and label reward.
        assertEquals(1, reward!!.amount)
        assertEquals("reward", reward!!.label)
        // The bid body names the loader the adapter used for this format.
        assertTrue(bidFor("Rewarded").body.contains("\"adapterName\":\"AppLovinRewardedCustomEventLoader\""))
        waitForReports("Rewarded", "onAdLoaded", "onAdShowedFullScreenContent", "onAdImpression", "revenue",
            "onAdDismissedFullScreenContent")
    }

    /** The host loads the next ad while the shown one is on screen; the manager's answer comes first. */
    @Test
    fun anAdLoadedWhileAnotherIsOnScreenStaysReadyAndTheShownOneStillRewards() {
        // This test calls AdMobManager directly rather than going through the MAX adapter.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = AdMobManager.getInstance()
        // The last argument is null in both AdData and DataItem.
        val adData = AdData("standin-app", "standin-placement", "standin-request-1", "standin-version-1", null)
        val item = DataItem("standin-admob-unit", "AdMob", "standin-adapter-1", null)
        val seen = mutableListOf<String>()
        val interstitial = object : IxveTiaInterstitialAdapterListener {
            override fun onInterstitialAdLoaded() { seen += "loaded" }
            override fun onInterstitialAdLoaded(extraInfo: Bundle?) { seen += "loaded" }
            override fun onInterstitialAdLoadFailed(error: IxveTiaAdapterError) { seen += "loadFailed" }
            override fun onInterstitialAdDisplayed() { seen += "displayed" }
            override fun onInterstitialAdDisplayFailed(error: IxveTiaAdapterError) { seen += "displayFailed" }
            override fun onInterstitialAdClicked() = Unit
            override fun onInterstitialAdHidden() { seen += "hidden" }
        }
        val rewarded = object : IxveTiaRewardedAdapterListener {
            override fun onRewardedAdLoaded() { seen += "loaded" }
            override fun onRewardedAdLoadFailed(error: IxveTiaAdapterError) { seen += "loadFailed" }
            override fun onRewardedAdDisplayed() { seen += "displayed" }
            override fun onRewardedAdDisplayFailed(error: IxveTiaAdapterError) { seen += "displayFailed" }
            override fun onRewardedAdClicked() = Unit
            override fun onRewardedAdHidden() { seen += "hidden" }
            override fun onUserRewarded(reward: IxveTiaReward) { seen += "rewarded" }
        }
        // Per format: load, show, and the events of one show.
        val formats = listOf<Triple<() -> Unit, () -> Unit, List<String>>>(
            Triple({ manager.loadInterstitialAd(adData, null, item, activity, interstitial, "host", "1", "US", "AppLovin") },
                { manager.showInterstitialAd(null, activity, interstitial) }, listOf("displayed", "hidden")),
            Triple({ manager.loadRewardedAd(adData, null, item, activity, rewarded, "host", "1", "US", "AppLovin") },
                { manager.showRewardedAd(null, activity, rewarded) }, listOf("displayed", "rewarded", "hidden")))
        // Each format runs the same sequence: load, show, load again while the ad is on screen,
        // wait for the first hide, then show the second ad.
        for ((load, show, oneShow) in formats) {
            // Cleared for each format, so the expected list covers one pass only.
            seen.clear()
            load()
            waitFor("load") { "loaded" in seen }
            show()
            // The second load is issued while the first ad is still on screen.
            load()
            waitFor("dismissal") { "hidden" in seen }
            // Shows the ad that loaded during the first show.
            show()
            // Stops on the second hide or on any display failure, so a failed second show ends the
            // wait and fails the assertion below.
            waitFor("second show") { seen.count { it == "hidden" } == 2 || "displayFailed" in seen }
            // Worked case for the interstitial: loaded, loaded, displayed, hidden, displayed,
            // hidden, so the second loaded precedes the first displayed. For rewarded, each show
            // adds rewarded between displayed and hidden.
            assertEquals(listOf("loaded", "loaded") + oneShow + oneShow, seen)
        }
    }

    @Test
    fun maxHostLoadsAnIxveTiaBanner() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adViewAdapter = newAdapter(activity) as MaxAdViewAdapter
        var view: View? = null
        var extras: Bundle? = null
        var displayed = false
        val listener = object : MaxAdViewAdapterListener {
            override fun onAdViewAdLoaded(adView: View) { view = adView }
            // extras are set only by the overload with extraInfo, which the size assertions below
            // need.
            override fun onAdViewAdLoaded(adView: View, extraInfo: Bundle?) { view = adView; extras = extraInfo }
            override fun onAdViewAdLoadFailed(error: MaxAdapterError) = println("host: onAdViewAdLoadFailed($error)")
            override fun onAdViewAdClicked() = println("host: onAdViewAdClicked")
            override fun onAdViewAdDisplayed() { displayed = true }
        }
        adViewAdapter.loadAdViewAd(parameters("max-banner-unit"), MaxAdFormat.BANNER, activity, listener)
        // Waits for both the loaded view and the displayed callback.
        waitFor("banner load and impression") { view != null && displayed }
        println("host: onAdViewAdLoaded($view, ${extras?.getInt("ad_width")}x${extras?.getInt("ad_height")})")

        // The extras report the banner as 320 by 50.
        assertEquals(320, extras!!.getInt("ad_width"))
        assertEquals(50, extras!!.getInt("ad_height"))
        // The placement name from the custom parameters reaches the banner bid too.
        assertTrue(bidFor("Banner").body.contains("\"placementName\":\"home\""))
        // Only load and impression are expected for a banner, because nothing is shown full screen
        // or dismissed.
        waitForReports("Banner", "onAdLoaded", "onAdImpression")
    }

    @Test
    fun maxHostLoadsAndBindsAnIxveTiaNativeAd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val native = newAdapter(activity) as MaxNativeAdAdapter
        var ad: MaxNativeAd? = null
        var displayed = false
        val listener = object : MaxNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: MaxNativeAd, extraInfo: Bundle?) { ad = nativeAd }
            override fun onNativeAdLoadFailed(error: MaxAdapterError) = println("host: onNativeAdLoadFailed($error)")
            override fun onNativeAdDisplayed(extraInfo: Bundle?) { displayed = true }
            override fun onNativeAdClicked() = println("host: onNativeAdClicked")
            override fun onNativeAdClicked(extraInfo: Bundle?) = println("host: onNativeAdClicked")
        }
        native.loadNativeAd(parameters("max-native-unit"), activity, listener)
        waitFor("native load and impression") { ad != null && displayed }
        println("host: onNativeAdLoaded(${ad!!.title}, ${ad!!.body}, ${ad!!.callToAction})")

        // An empty container, so the child count below proves that the binding added the ad's
        // view.
        val container = FrameLayout(activity)
        // prepareForInteraction gets no clickable views and must still return true.
        assertTrue(ad!!.prepareForInteraction(emptyList(), container))
        // Exactly one child is added to the container.
        assertEquals(1, container.childCount)
        assertTrue(bidFor("Native").body.contains("\"adapterName\":\"AppLovinNativeCustomEventLoader\""))
        waitForReports("Native", "onAdImpression")

        // A second request is answered on its own listener.
        var second: MaxNativeAd? = null
        // Delegation by listener keeps every other callback and overrides only the load, so the
        // second ad lands in second and ad is left as it was.
        native.loadNativeAd(parameters("max-native-unit"), activity, object : MaxNativeAdAdapterListener by listener {
            override fun onNativeAdLoaded(nativeAd: MaxNativeAd, extraInfo: Bundle?) { second = nativeAd }
        })
        // Passing shows that the second load completed on its own listener.
        waitFor("second native load") { second != null }
    }

    @Test
    fun aBidAnswerWithoutAUnitReachesTheLoadFailure() {
        // A bid answer with an empty data list; start() restores bid.json before the next test.
        File(dataDir, "bid.json").writeText("""{"requestId": "standin-request-2", "data": []}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var failure: MaxAdapterError? = null
        val listener = object : MaxInterstitialAdapterListener {
            override fun onInterstitialAdLoaded() = println("host: onInterstitialAdLoaded")
            override fun onInterstitialAdLoadFailed(error: MaxAdapterError) { failure = error }
            override fun onInterstitialAdDisplayed() = println("host: onInterstitialAdDisplayed")
            override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = Unit
            override fun onInterstitialAdClicked() = Unit
            override fun onInterstitialAdHidden() = Unit
        }
        (newAdapter(activity) as MaxInterstitialAdapter).loadInterstitialAd(parameters("max-interstitial-unit"), activity, listener)
        // Waits for the failure callback; the other callbacks only print.
        waitFor("load failure") { failure != null }
        println("host: onInterstitialAdLoadFailed($failure)")

        // The failure reaches the host with error code 204.
        assertEquals(204, failure!!.errorCode)
        // Called for its single check: exactly one interstitial bid request was sent.
        bidFor("Interstitial")
        // No ad was loaded, so no impression report exists for Interstitial.
        assertTrue(server.requests.none { it.path == "/impression-request" && it.body.contains("\"adFormat\":\"Interstitial\"") })
    }
}
