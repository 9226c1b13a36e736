package example

import ad.cache.AdCache
import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.backend.StandInBackend
import tech.jalvalor.core_sdk.CrackleSdk
import java.util.concurrent.CopyOnWriteArrayList
import com.google.android.gms.ads.StandInControl as GmaControl
import com.mbridge.msdk.StandInControl as MintegralControl

/**
 * What ironSource (LevelPlay) does with the CrackleTech custom network: it creates the network's
 * interstitial and rewarded video classes by name with its NetworkSettings, then loads and shows
 * an ad with the instance's configuration (AdData).
 */
@RunWith(RobolectricTestRunner::class)
class IronSourceHostExample {
    private val backend = StandInBackend()
    private lateinit var app: Application
    private val callbacks = CopyOnWriteArrayList<String>()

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
        GmaControl.failLoad = false
        MintegralControl.failLoad = false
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
        println("ironSource $event")
        callbacks.add(event)
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The host creates the network's adapter class; it has no init of its own, so the app starts
     * the Crackle SDK (each ad object would start it too, but an ad loaded before the SDK has its
     * config gets no fill).
     */
    private fun startNetwork() {
        val network = Class.forName("com.ironsource.adapters.custom.crackletech.CrackleTechCustomAdapter")
            .getConstructor().newInstance()
        println("ironSource network ${network.javaClass.simpleName}")
        var started = false
        CrackleSdk.initialize(app) { started = true }
        waitFor { started && AdCache.sspMap.keys.containsAll(listOf("3", "5")) }
    }

    /** The network's ad class for one format, created by name with the host's NetworkSettings. */
    private fun <T> adObject(className: String): T {
        @Suppress("UNCHECKED_CAST")
        return Class.forName("com.ironsource.adapters.custom.crackletech.$className")
            .getConstructor(NetworkSettings::class.java)
            .newInstance(NetworkSettings()) as T
    }

    private fun adData(adUnitId: String) =
        AdData(mapOf("adUnitId" to adUnitId, "floorPrice" to "0", "isTestAdEnabled" to "false"))

    private val interstitialListener = object : InterstitialAdListener {
        override fun onAdLoadSuccess() = host("onAdLoadSuccess")
        override fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String) =
            host("onAdLoadFailed($errorType, $errorCode, $errorMessage)")
        override fun onAdOpened() = host("onAdOpened")
        override fun onAdStarted() = host("onAdStarted")
        override fun onAdVisible() = host("onAdVisible")
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) = host("onAdShowFailed($errorCode, $errorMessage)")
        override fun onAdClicked() = host("onAdClicked")
        override fun onAdClosed() = host("onAdClosed")
        override fun onAdEnded() = host("onAdEnded")
    }

    private val rewardedListener = object : RewardedVideoAdListener {
        override fun onAdLoadSuccess() = host("onAdLoadSuccess")
        override fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String) =
            host("onAdLoadFailed($errorType, $errorCode, $errorMessage)")
        override fun onAdOpened() = host("onAdOpened")
        override fun onAdStarted() = host("onAdStarted")
        override fun onAdVisible() = host("onAdVisible")
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) = host("onAdShowFailed($errorCode, $errorMessage)")
        override fun onAdClicked() = host("onAdClicked")
        override fun onAdRewarded() = host("onAdRewarded")
        override fun onAdClosed() = host("onAdClosed")
        override fun onAdEnded() = host("onAdEnded")
    }

    @Test
    fun loadsAndShowsAnInterstitial() {
        val activity = activity()
        startNetwork()
        val interstitial = adObject<BaseInterstitial<Any>>("CrackleTechCustomInterstitial")
        val adData = adData("stand-in-interstitial")

        interstitial.loadAd(adData, activity, interstitialListener)
        waitFor { callbacks.any { it.startsWith("onAdLoad") } }
        assertTrue(callbacks.toString(), "onAdLoadSuccess" in callbacks)
        assertTrue(interstitial.isAdAvailable(adData))

        interstitial.showAd(adData, activity, interstitialListener)
        waitFor { "onAdEnded" in callbacks || callbacks.any { it.startsWith("onAdShowFailed") } }
        assertTrue(callbacks.toString(), callbacks.containsAll(listOf("onAdStarted", "onAdVisible", "onAdOpened", "onAdClosed", "onAdEnded")))
        assertTrue(!interstitial.isAdAvailable(adData))

        interstitial.destroyAd(adData)
    }

    @Test
    fun loadsAndShowsARewardedVideoAndTheRewardReachesTheHost() {
        val activity = activity()
        startNetwork()
        val rewarded = adObject<BaseRewardedVideo<Any>>("CrackleTechCustomRewardedVideo")
        val adData = adData("stand-in-rewarded")

        rewarded.loadAd(adData, activity, rewardedListener)
        waitFor { callbacks.any { it.startsWith("onAdLoad") } }
        assertTrue(callbacks.toString(), "onAdLoadSuccess" in callbacks)
        assertTrue(rewarded.isAdAvailable(adData))

        rewarded.showAd(adData, activity, rewardedListener)
        waitFor { "onAdEnded" in callbacks || callbacks.any { it.startsWith("onAdShowFailed") } }
        assertTrue(callbacks.toString(), callbacks.containsAll(listOf("onAdStarted", "onAdVisible", "onAdOpened", "onAdClosed", "onAdEnded")))
        assertEquals(callbacks.toString(), 1, callbacks.count { it == "onAdRewarded" })
        assertTrue(!rewarded.isAdAvailable(adData))

        rewarded.destroyAd(adData)
    }

    @Test
    fun noFillReachesTheHostsFailureCallback() {
        GmaControl.failLoad = true
        MintegralControl.failLoad = true
        val activity = activity()
        startNetwork()
        AdCache.cachedAds.clear()
        val interstitial = adObject<BaseInterstitial<Any>>("CrackleTechCustomInterstitial")
        val adData = adData("stand-in-interstitial")

        interstitial.loadAd(adData, activity, interstitialListener)
        waitFor { callbacks.any { it.startsWith("onAdLoad") } }
        assertEquals(listOf("onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, 3, No Fill)"), callbacks)
        assertTrue(!interstitial.isAdAvailable(adData))
    }
}
