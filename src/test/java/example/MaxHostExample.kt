/*
 * Runs the Crackle MAX adapter through the calls a MAX host makes, under Robolectric. Every test
 * starts with `startAdapter`, then casts the adapter to one MAX adapter interface and calls its
 * load method. Every listener sends its events through `host` into the shared `callbacks` list,
 * and `waitFor` polls that list while draining the main looper. A show call comes only after the
 * load callback has been recorded. Setup routes SDK traffic to a local backend through a system
 * property and marks the active network as internet-capable. Teardown resets that property and the
 * two networks' static `failLoad` flags.
 */
package example

import ad.cache.AdCache
import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxAppOpenAdapter
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.nativead.NativeAdView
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
import java.util.concurrent.CopyOnWriteArrayList
import com.google.android.gms.ads.StandInControl as GmaControl
import com.mbridge.msdk.StandInControl as MintegralControl

/**
 * What AppLovin MAX does with the Crackle custom network: it loads the adapter by class name,
 * initialises it, then loads and shows an interstitial, a rewarded ad, an app open ad, a banner and
 * a native ad, passing its parameters each time.
 */
@RunWith(RobolectricTestRunner::class)
class MaxHostExample {
    /**
     * Started in setup; `start()` returns the base URL that the SDK is pointed at.
     */
    private val backend = StandInBackend()
    private lateinit var app: Application
    /**
     * Listener events may be added from other threads while `waitFor` and the assertions iterate
     * this list, and a copy-on-write list allows that. JUnit 4 creates a new test instance for
     * each test, so each test starts with an empty list.
     */
    private val callbacks = CopyOnWriteArrayList<String>()

    /** The host's parameters for one request: the Crackle ad unit id and MAX's custom parameters. */
    private class HostParameters(private val placementId: String) :
        MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        // The only server parameter is the mute flag, set to true.
        override fun getServerParameters() = Bundle().apply { putBoolean("is_muted", true) }
        // Custom parameters are all passed as strings, the numeric and boolean ones included.
        override fun getCustomParameters() = Bundle().apply {
            putString("country", "US")
            putString("fp", "0")
            putString("test", "false")
        }
        // The privacy answers are: consent given, do-not-sell off, and no consent string.
        override fun hasUserConsent(): Boolean? = true
        override fun isDoNotSell(): Boolean? = false
        override fun getConsentString(): String? = null
        override fun getAdUnitId() = "max-ad-unit"
        // This is the Crackle placement each test asks for; `startAdapter` passes an empty one
        // because initialisation needs no placement.
        override fun getThirdPartyAdPlacementId() = placementId
    }

    @Before
    fun startBackend() {
        // This must be set before the adapter starts the SDK, so that every SDK request goes to
        // the local backend.
        System.setProperty("crackle.api.baseUrl", backend.start())
        app = RuntimeEnvironment.getApplication()
        // Gives the default network the internet capability through Robolectric shadows, so
        // connectivity checks see the device as online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @After
    fun stopBackend() {
        // These flags are static, and the no-fill test sets them, so they are cleared after every
        // test to keep later tests loading normally.
        GmaControl.failLoad = false
        MintegralControl.failLoad = false
        backend.stop()
        System.clearProperty("crackle.api.baseUrl")
    }

    /**
     * Polls for up to 20 s, idling the main looper each round so posted callbacks run, and sleeps
     * 20 ms to let background work progress. A timeout does not fail the test here: it just
     * returns, and the following assertion fails with the recorded callbacks as its message.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Each event is printed and recorded in order, so a test can check which callbacks arrived and
     * in what sequence.
     */
    private fun host(event: String) {
        println("MAX $event")
        callbacks.add(event)
    }

    /**
     * `setup()` drives the activity through create, start and resume, so views can be attached to
     * it.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The host loads the adapter by class name and initialises it; the adapter starts the Crackle SDK. */
    private fun startAdapter(activity: Activity): MaxAdapter {
        // Loaded by class name through the constructor that takes an `AppLovinSdk`, as the host
        // does, so the test compiles without referring to the adapter class.
        val adapter = Class.forName("tech.jalvalor.mediation.max.CrackleMediationAdapter")
            .getConstructor(AppLovinSdk::class.java)
            .newInstance(AppLovinSdk(app)) as MaxAdapter
        println("MAX adapter ${adapter.adapterVersion}, SDK ${adapter.sdkVersion}")
        // The completion callback is recorded as `onCompletion(status, message)`, which the
        // interstitial test matches exactly.
        adapter.initialize(HostParameters(""), activity) { status, message -> host("onCompletion($status, $message)") }
        // The adapter reports success before the SDK has started; wait until its networks are up.
        waitFor { AdCache.sspMap.keys.containsAll(listOf("3", "5")) }
        return adapter
    }

    /**
     * The failure callbacks record the error text after the event name, so tests can wait on a
     * shared prefix and then assert on the exact entry.
     */
    private val interstitialListener = object : MaxInterstitialAdapterListener {
        override fun onInterstitialAdLoaded() = host("onInterstitialAdLoaded")
        override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = host("onInterstitialAdLoadFailed($error)")
        override fun onInterstitialAdDisplayed() = host("onInterstitialAdDisplayed")
        override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = host("onInterstitialAdDisplayFailed($error)")
        override fun onInterstitialAdClicked() = host("onInterstitialAdClicked")
        override fun onInterstitialAdHidden() = host("onInterstitialAdHidden")
    }

    private val rewardedListener = object : MaxRewardedAdapterListener {
        override fun onRewardedAdLoaded() = host("onRewardedAdLoaded")
        override fun onRewardedAdLoadFailed(error: MaxAdapterError) = host("onRewardedAdLoadFailed($error)")
        override fun onRewardedAdDisplayed() = host("onRewardedAdDisplayed")
        override fun onRewardedAdDisplayFailed(error: MaxAdapterError) = host("onRewardedAdDisplayFailed($error)")
        override fun onRewardedAdClicked() = host("onRewardedAdClicked")
        override fun onRewardedAdHidden() = host("onRewardedAdHidden")
        override fun onUserRewarded(reward: MaxReward) = host("onUserRewarded($reward)")
    }

    private val appOpenListener = object : MaxAppOpenAdapterListener {
        override fun onAppOpenAdLoaded() = host("onAppOpenAdLoaded")
        override fun onAppOpenAdLoadFailed(error: MaxAdapterError) = host("onAppOpenAdLoadFailed($error)")
        override fun onAppOpenAdDisplayed() = host("onAppOpenAdDisplayed")
        override fun onAppOpenAdDisplayFailed(error: MaxAdapterError) = host("onAppOpenAdDisplayFailed($error)")
        override fun onAppOpenAdClicked() = host("onAppOpenAdClicked")
        override fun onAppOpenAdHidden() = host("onAppOpenAdHidden")
    }

    /** The host puts a loaded banner into its activity. */
    private fun bannerListener(activity: Activity) = object : MaxAdViewAdapterListener {
        // The loaded view becomes the activity's content, which lets the banner test find it as
        // the first child of the content frame.
        override fun onAdViewAdLoaded(adView: View) { activity.setContentView(adView); host("onAdViewAdLoaded") }
        override fun onAdViewAdLoadFailed(error: MaxAdapterError) = host("onAdViewAdLoadFailed($error)")
        override fun onAdViewAdClicked() = host("onAdViewAdClicked")
    }

    /**
     * Set by the native listener on load and read afterwards by the native test; it stays null if
     * the load failed.
     */
    private var nativeAd: MaxNativeAd? = null
    private val nativeListener = object : MaxNativeAdAdapterListener {
        override fun onNativeAdLoaded(ad: MaxNativeAd, extraInfo: Bundle?) { nativeAd = ad; host("onNativeAdLoaded(${ad.title})") }
        override fun onNativeAdLoadFailed(error: MaxAdapterError) = host("onNativeAdLoadFailed($error)")
        override fun onNativeAdDisplayed(extraInfo: Bundle?) = host("onNativeAdDisplayed")
        override fun onNativeAdClicked() = host("onNativeAdClicked")
        // Both click overloads record the same event, so either way the adapter reports a click,
        // the host sees one name.
        override fun onNativeAdClicked(extraInfo: Bundle?) = host("onNativeAdClicked")
    }

    @Test
    fun loadsAndShowsAnInterstitial() {
        val activity = activity()
        val adapter = startAdapter(activity)
        // Initialisation must have reported `INITIALIZED_SUCCESS` with the message "crackle".
        assertTrue(callbacks.toString(), "onCompletion(INITIALIZED_SUCCESS, crackle)" in callbacks)
        val parameters = HostParameters("stand-in-interstitial")

        val interstitial = adapter as MaxInterstitialAdapter
        interstitial.loadInterstitialAd(parameters, activity, interstitialListener)
        // The prefix matches both the loaded and the load-failed events, so the wait ends on
        // either outcome, and the next line decides which one happened.
        waitFor { callbacks.any { it.startsWith("onInterstitialAdLoad") } }
        assertTrue(callbacks.toString(), "onInterstitialAdLoaded" in callbacks)

        interstitial.showInterstitialAd(parameters, activity, interstitialListener)
        // The wait ends on hidden or on display failure; a passing show needs both the displayed
        // and the hidden events.
        waitFor { "onInterstitialAdHidden" in callbacks || callbacks.any { it.startsWith("onInterstitialAdDisplayFailed") } }
        assertTrue(callbacks.toString(), "onInterstitialAdDisplayed" in callbacks)
        assertTrue(callbacks.toString(), "onInterstitialAdHidden" in callbacks)

        // Releases the adapter's ads once the test has its result.
        adapter.onDestroy()
    }

    @Test
    fun loadsAndShowsARewardedAdAndTheRewardReachesTheHost() {
        val activity = activity()
        val adapter = startAdapter(activity)
        val parameters = HostParameters("stand-in-rewarded")

        val rewarded = adapter as MaxRewardedAdapter
        rewarded.loadRewardedAd(parameters, activity, rewardedListener)
        // As with the interstitial, the wait ends on load success or failure.
        waitFor { callbacks.any { it.startsWith("onRewardedAdLoad") } }
        assertTrue(callbacks.toString(), "onRewardedAdLoaded" in callbacks)

        rewarded.showRewardedAd(parameters, activity, rewardedListener)
        waitFor { "onRewardedAdHidden" in callbacks || callbacks.any { it.startsWith("onRewardedAdDisplayFailed") } }
        assertTrue(callbacks.toString(), callbacks.containsAll(listOf("onRewardedAdDisplayed", "onRewardedAdHidden")))
        // Counts matching reward events instead of only checking for one, so a reward reported
        // twice or not at all fails the test.
        assertEquals(callbacks.toString(), 1, callbacks.count { it.startsWith("onUserRewarded(MaxReward{1 ") })
        adapter.onDestroy()
    }

    @Test
    fun loadsAndShowsAnAppOpenAd() {
        val activity = activity()
        val adapter = startAdapter(activity)
        val parameters = HostParameters("stand-in-app-open")

        val appOpen = adapter as MaxAppOpenAdapter
        appOpen.loadAppOpenAd(parameters, activity, appOpenListener)
        // The prefix ends the wait on either the loaded or the load-failed event.
        waitFor { callbacks.any { it.startsWith("onAppOpenAdLoad") } }
        assertTrue(callbacks.toString(), "onAppOpenAdLoaded" in callbacks)

        appOpen.showAppOpenAd(parameters, activity, appOpenListener)
        waitFor { "onAppOpenAdHidden" in callbacks || callbacks.any { it.startsWith("onAppOpenAdDisplayFailed") } }
        assertTrue(callbacks.toString(), callbacks.containsAll(listOf("onAppOpenAdDisplayed", "onAppOpenAdHidden")))
        adapter.onDestroy()
    }

    @Test
    fun loadsABannerThatTheHostShowsAtTheAdsSize() {
        val activity = activity()
        val adapter = startAdapter(activity)

        (adapter as MaxAdViewAdapter).loadAdViewAd(HostParameters("stand-in-banner"), MaxAdFormat.BANNER, activity, bannerListener(activity))
        // The prefix covers the loaded, load-failed and clicked events, so the wait ends on the
        // first banner callback.
        waitFor { callbacks.any { it.startsWith("onAdViewAd") } }
        assertTrue(callbacks.toString(), "onAdViewAdLoaded" in callbacks)
        // Shown in the host's activity, the banner is sized to the ad (320x50 dp) once its resize has run.
        val banner = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // `dpToPx` converts for the activity's density, so a 50 dp height matches whatever pixel
        // size the test device uses.
        waitFor { banner.layoutParams.height == AppLovinSdkUtils.dpToPx(activity, 50) }
        assertEquals(AppLovinSdkUtils.dpToPx(activity, 320), banner.layoutParams.width)
        assertEquals(AppLovinSdkUtils.dpToPx(activity, 50), banner.layoutParams.height)
        adapter.onDestroy()
    }

    @Test
    fun loadsANativeAdThatTheHostRendersInItsView() {
        val activity = activity()
        val adapter = startAdapter(activity)

        (adapter as MaxNativeAdAdapter).loadNativeAd(HostParameters("stand-in-native"), activity, nativeListener)
        // A failed load leaves `nativeAd` null, and the assertion below then fails with the
        // recorded callbacks.
        waitFor { callbacks.any { it.startsWith("onNativeAdLoad") } }
        val ad = nativeAd
        assertTrue(callbacks.toString(), ad != null && ad.title != null)

        // The host fills its own native view and hands it over: the network's ad view takes the host's views.
        val view = MaxNativeAdView(activity).apply { titleTextView.text = ad!!.title }
        activity.setContentView(view)
        // The title and call-to-action views are registered as clickable, and the host's native
        // view is the container.
        ad!!.prepareForInteraction(listOf(view.titleTextView, view.callToActionButton), view)
        val networkView = view.mainView.parent as NativeAdView
        // The network's ad view must use the host's title view as its headline, not a copy.
        assertEquals(view.titleTextView, networkView.headlineView)
        assertTrue(networkView.nativeAd != null)
        adapter.onDestroy()
    }

    @Test
    fun noFillReachesTheHostsFailureCallbacks() {
        // Both flags are set before the adapter starts, so every network load in this test fails.
        GmaControl.failLoad = true
        MintegralControl.failLoad = true
        val activity = activity()
        val adapter = startAdapter(activity)
        // Drops any ads cached during initialisation, so the loads below cannot be served from
        // cache and must reach the failing networks.
        AdCache.cachedAds.clear()

        (adapter as MaxInterstitialAdapter).loadInterstitialAd(HostParameters("stand-in-interstitial"), activity, interstitialListener)
        // Each load is awaited before the next starts, which fixes the order of the failure events
        // that the assertion below compares.
        waitFor { callbacks.any { it.startsWith("onInterstitialAdLoad") } }
        (adapter as MaxAdViewAdapter).loadAdViewAd(HostParameters("stand-in-banner"), MaxAdFormat.BANNER, activity, bannerListener(activity))
        waitFor { callbacks.any { it.startsWith("onAdViewAd") } }
        (adapter as MaxNativeAdAdapter).loadNativeAd(HostParameters("stand-in-native"), activity, nativeListener)
        waitFor { callbacks.any { it.startsWith("onNativeAdLoad") } }
        // `drop(1)` skips the `onCompletion` entry that `startAdapter` recorded first. The
        // remaining entries must be exactly the three NO_FILL failures, in load order.
        assertEquals(listOf(
            "onInterstitialAdLoadFailed(${MaxAdapterError.NO_FILL})",
            "onAdViewAdLoadFailed(${MaxAdapterError.NO_FILL})",
            "onNativeAdLoadFailed(${MaxAdapterError.NO_FILL})"
        ), callbacks.drop(1))
        adapter.onDestroy()
    }
}
