package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.evvilio.backend.StandInIxveTiaServer
import com.evvilio.tapmindsads.AdapterActivityHolder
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

/**
 * A MAX host loads the IxveTia adapter by class name, starts it, loads an interstitial (bid request
 * to the stand-in IxveTia server -> AdMobManager -> Google stand-in) and shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class IxveTiaMaxHostExample {

    private val server = StandInIxveTiaServer()

    @Before
    fun start() {
        System.setProperty("ixvetia.api.baseUrl", server.start())
    }

    @After
    fun stop() {
        System.clearProperty("ixvetia.api.baseUrl")
        server.stop()
        // The loaders register AdapterActivityHolder once per process, on this test's Application;
        // Robolectric gives the next test a new one, so the holder is made to register again.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(AdapterActivityHolder)
        AdapterActivityHolder::class.java.getDeclaredField("isRegistered").apply { isAccessible = true }
            .setBoolean(null, false)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun parameters(unitId: String) = object : MaxAdapterResponseParameters, MaxAdapterInitializationParameters {
        override fun getAdUnitId() = unitId
        override fun getThirdPartyAdPlacementId() = "ixvetia-placement"
        override fun getServerParameters() = Bundle()
        override fun getCustomParameters() = Bundle().apply { putString("placement_name", "home") }
        override fun hasUserConsent(): Boolean? = true
        override fun isDoNotSell(): Boolean? = false
        override fun getConsentString(): String? = null
    }

    @Test
    fun maxHostLoadsAndShowsAnIxveTiaInterstitial() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = Class.forName("com.ixvetia.tech.IxveTiaMediationAdapterApplovin")
            .getConstructor(AppLovinSdk::class.java).newInstance(AppLovinSdk(activity)) as MaxAdapter

        var status: MaxAdapter.InitializationStatus? = null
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
        interstitial.loadInterstitialAd(params, activity, listener)
        waitFor("load") { loaded }

        interstitial.showInterstitialAd(params, activity, listener)
        waitFor("display and dismissal") { displayed && hidden }

        val bid = server.requests.single { it.path == "/bid-request-v3" }
        println("stand-in got: POST ${bid.path} ${bid.body}")
        assertTrue(bid.body.contains("\"adFormat\":\"Interstitial\"") && bid.body.contains("\"placementName\":\"home\""))
        val events = listOf("onAdLoaded", "onAdShowedFullScreenContent", "onAdImpression", "revenue", "onAdDismissedFullScreenContent")
        waitFor("event reports") {
            events.all { e -> server.requests.any { it.path == "/impression-request" && it.body.contains("\"presentedEvent\":\"$e\"") } }
        }
        server.requests.filter { it.path == "/impression-request" }.forEach { println("stand-in got: POST ${it.path} ${it.body}") }
        assertTrue(server.requests.none { it.path == "/error" })
    }
}
