package example

import ad.cache.AdCache
import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.backend.StandInBackend
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What AppLovin MAX does with the Crackle custom network: it loads the adapter by class name,
 * initialises it, then loads an interstitial and shows it, passing its parameters each time.
 */
@RunWith(RobolectricTestRunner::class)
class MaxHostExample {
    private val backend = StandInBackend()
    private lateinit var app: Application
    private val callbacks = CopyOnWriteArrayList<String>()

    /** The host's parameters for one request: the Crackle ad unit id and MAX's custom parameters. */
    private class HostParameters(private val placementId: String) :
        MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        override fun getServerParameters() = Bundle().apply { putBoolean("is_muted", true) }
        override fun getCustomParameters() = Bundle().apply {
            putString("country", "US")
            putString("fp", "0")
            putString("test", "false")
        }
        override fun hasUserConsent(): Boolean? = true
        override fun isDoNotSell(): Boolean? = false
        override fun getConsentString(): String? = null
        override fun getAdUnitId() = "max-interstitial-unit"
        override fun getThirdPartyAdPlacementId() = placementId
    }

    @Before
    fun startBackend() {
        System.setProperty("crackle.api.baseUrl", backend.start())
        app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("crackle.api.baseUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun host(event: String) {
        println("MAX $event")
        callbacks.add(event)
    }

    @Test
    fun loadsAndShowsAnInterstitial() {
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = Class.forName("tech.jalvalor.mediation.max.CrackleMediationAdapter")
            .getConstructor(AppLovinSdk::class.java)
            .newInstance(AppLovinSdk(app)) as MaxAdapter
        println("MAX adapter ${adapter.adapterVersion}, SDK ${adapter.sdkVersion}")
        val parameters = HostParameters("stand-in-interstitial")

        adapter.initialize(parameters, activity) { status, message -> host("onCompletion($status, $message)") }
        // The adapter reports success before the SDK has started; wait until its networks are up.
        waitFor { AdCache.sspMap.keys.containsAll(listOf("3", "5")) }

        val listener = object : MaxInterstitialAdapterListener {
            override fun onInterstitialAdLoaded() = host("onInterstitialAdLoaded")
            override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = host("onInterstitialAdLoadFailed($error)")
            override fun onInterstitialAdDisplayed() = host("onInterstitialAdDisplayed")
            override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = host("onInterstitialAdDisplayFailed($error)")
            override fun onInterstitialAdClicked() = host("onInterstitialAdClicked")
            override fun onInterstitialAdHidden() = host("onInterstitialAdHidden")
        }
        val interstitial = adapter as MaxInterstitialAdapter
        interstitial.loadInterstitialAd(parameters, activity, listener)
        waitFor { callbacks.any { it.startsWith("onInterstitialAdLoad") } }
        assertTrue(callbacks.toString(), "onInterstitialAdLoaded" in callbacks)

        interstitial.showInterstitialAd(parameters, activity, listener)
        waitFor { "onInterstitialAdHidden" in callbacks || callbacks.any { it.startsWith("onInterstitialAdDisplayFailed") } }
        assertTrue(callbacks.toString(), "onInterstitialAdDisplayed" in callbacks)
        assertTrue(callbacks.toString(), "onInterstitialAdHidden" in callbacks)

        adapter.onDestroy()
    }
}
