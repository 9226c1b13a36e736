/*
 * Drives the CrackleTech custom adapter through the ironSource adapter API as a host would. The
 * network adapter and each format class are created by reflection, and the network is initialised
 * first and must report success. Then an ad is loaded, shown and destroyed. Every host callback is
 * recorded by name in callbacks, and the tests wait on TestHost.waitFor until an expected prefix
 * appears before asserting. The no-fill test turns the GmaControl and MintegralControl failLoad
 * flags on, and stopBackend turns them off again because they are set on shared objects.
 */
package example

import android.app.Activity
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.jalvalor.core_sdk.TestHost
import java.util.concurrent.CopyOnWriteArrayList
import com.google.android.gms.ads.StandInControl as GmaControl
import com.mbridge.msdk.StandInControl as MintegralControl

/**
 * What ironSource (LevelPlay) does with the CrackleTech custom network: it creates the network's
 * adapter by name and initialises it, then creates the interstitial and rewarded video classes by
 * name with its NetworkSettings and loads and shows an ad with the instance's configuration (AdData).
 */
@RunWith(RobolectricTestRunner::class)
class IronSourceHostExample {
    private val backend = TestHost.backend()
    /**
     * Copy-on-write, because callbacks may arrive off the test thread while the test reads the
     * list.
     */
    private val callbacks = CopyOnWriteArrayList<String>()

    @After
    fun stopBackend() {
        // Reset after every test, because the no-fill test turns these flags on.
        GmaControl.failLoad = false
        MintegralControl.failLoad = false
        backend.stop()
    }

    private fun host(event: String) {
        println("ironSource $event")
        callbacks.add(event)
    }

    /**
     * Each call builds and fully sets up a new Activity.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The host creates the network's adapter class by name and initialises it before any ad load. */
    private fun startNetwork() {
        // Loaded by its fully qualified name, as a host reading its configuration would, so a
        // rename breaks this lookup only at runtime.
        val network = Class.forName("com.ironsource.adapters.custom.crackletech.CrackleTechCustomAdapter")
            .getConstructor().newInstance() as BaseAdapter
        println("ironSource network ${network.javaClass.simpleName} ${network.adapterVersion}, SDK ${network.networkSDKVersion}")
        // Initialisation gets an empty AdData; the per-instance settings arrive only with loads.
        network.init(AdData(emptyMap()), TestHost.app(), object : NetworkInitializationListener {
            override fun onInitSuccess() = host("onInitSuccess")
            override fun onInitFailed(errorCode: Int, errorMessage: String) = host("onInitFailed($errorCode, $errorMessage)")
        })
        // Waits for either init callback, then requires success alone and clears the list, so
        // later assertions see only ad callbacks.
        TestHost.waitFor { callbacks.any { it.startsWith("onInit") } }
        assertEquals(listOf("onInitSuccess"), callbacks)
        callbacks.clear()
    }

    /** The network's ad class for one format, created by name with the host's NetworkSettings. */
    private fun <T> adObject(className: String): T {
        // The cast is unchecked: a wrong T fails only where the result is used.
        @Suppress("UNCHECKED_CAST")
        return Class.forName("com.ironsource.adapters.custom.crackletech.$className")
            .getConstructor(NetworkSettings::class.java)
            .newInstance(NetworkSettings()) as T
    }

    /**
     * The instance configuration: the ad unit id, a zero floor price and test ads off, all passed
     * as strings.
     */
    private fun adData(adUnitId: String) =
        AdData(mapOf("adUnitId" to adUnitId, "floorPrice" to "0", "isTestAdEnabled" to "false"))

    /**
     * Each callback is recorded under its own name, with any failure arguments inlined.
     */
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
        // The one callback only the rewarded listener has; the rewarded test counts it.
        override fun onAdRewarded() = host("onAdRewarded")
        override fun onAdClosed() = host("onAdClosed")
        override fun onAdEnded() = host("onAdEnded")
    }

    @Test
    fun loadsAndShowsAnInterstitial() {
        val activity = activity()
        startNetwork()
        val interstitial = adObject<BaseInterstitial<*>>("CrackleTechCustomInterstitial")
        val adData = adData("stand-in-interstitial")

        interstitial.loadAd(adData, activity, interstitialListener)
        // Ends on either onAdLoadSuccess or onAdLoadFailed, so a failure shows up in the next
        // assertion's message.
        TestHost.waitFor { callbacks.any { it.startsWith("onAdLoad") } }
        assertTrue(callbacks.toString(), "onAdLoadSuccess" in callbacks)
        // Availability holds after a load and is gone after the show.
        assertTrue(interstitial.isAdAvailable(adData))

        interstitial.showAd(adData, activity, interstitialListener)
        // Stops on onAdEnded or on a show failure, whichever arrives first.
        TestHost.waitFor { "onAdEnded" in callbacks || callbacks.any { it.startsWith("onAdShowFailed") } }
        // containsAll ignores order, so this checks only that each show callback arrived.
        assertTrue(callbacks.toString(), callbacks.containsAll(listOf("onAdStarted", "onAdVisible", "onAdOpened", "onAdClosed", "onAdEnded")))
        assertTrue(!interstitial.isAdAvailable(adData))

        // Releases the ad once the checks are done.
        interstitial.destroyAd(adData)
    }

    @Test
    fun loadsAndShowsARewardedVideoAndTheRewardReachesTheHost() {
        val activity = activity()
        startNetwork()
        val rewarded = adObject<BaseRewardedVideo<*>>("CrackleTechCustomRewardedVideo")
        val adData = adData("stand-in-rewarded")

        rewarded.loadAd(adData, activity, rewardedListener)
        TestHost.waitFor { callbacks.any { it.startsWith("onAdLoad") } }
        assertTrue(callbacks.toString(), "onAdLoadSuccess" in callbacks)
        assertTrue(rewarded.isAdAvailable(adData))

        rewarded.showAd(adData, activity, rewardedListener)
        TestHost.waitFor { "onAdEnded" in callbacks || callbacks.any { it.startsWith("onAdShowFailed") } }
        assertTrue(callbacks.toString(), callbacks.containsAll(listOf("onAdStarted", "onAdVisible", "onAdOpened", "onAdClosed", "onAdEnded")))
        // The reward must reach the host exactly once per show.
        assertEquals(callbacks.toString(), 1, callbacks.count { it == "onAdRewarded" })
        assertTrue(!rewarded.isAdAvailable(adData))

        rewarded.destroyAd(adData)
    }

    /** In a sandbox of its own (another instrumented package): the SDK starts while the networks have no fill. */
    @Test
    @Config(instrumentedPackages = ["com.ironsource.adapters.custom.crackletech"])
    fun noFillReachesTheHostsFailureCallback() {
        // Both flags are set before the network starts, so the loads it makes fail.
        GmaControl.failLoad = true
        MintegralControl.failLoad = true
        val activity = activity()
        startNetwork()
        val interstitial = adObject<BaseInterstitial<*>>("CrackleTechCustomInterstitial")
        val adData = adData("stand-in-interstitial")

        interstitial.loadAd(adData, activity, interstitialListener)
        TestHost.waitFor { callbacks.any { it.startsWith("onAdLoad") } }
        // The whole list must be this single failure, with no success and no second callback:
        // no-fill type, code 3 and message No Fill.
        assertEquals(listOf("onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, 3, No Fill)"), callbacks)
        // Nothing is available after a failed load.
        assertTrue(!interstitial.isAdAvailable(adData))
    }
}
