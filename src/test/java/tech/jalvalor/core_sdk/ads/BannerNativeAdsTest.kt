package tech.jalvalor.core_sdk.ads

import ad.cache.AdCache
import ad.cache.AdViewLifecycleCallbacks
import ad.cache.BidRequester
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.mbridge.msdk.out.MBBannerView
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.LayoutIds
import res.NativeViewIds
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.TestHost
import tech.jalvalor.core_sdk.TestHost.waitFor
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import com.google.android.gms.ads.StandInControl as GmaControl
import com.mbridge.msdk.StandInControl as MintegralControl

/**
 * Jobs 7 (banner: CrackleMediationAdView, CrackleAdView) and 8 (native: CrackleAdLoader, rendered
 * through CrackleNativeAdViewBinder) against the stand-in backend, GMA (SSP "3") and Mintegral ("5").
 */
@RunWith(RobolectricTestRunner::class)
class BannerNativeAdsTest {
    private val backend = TestHost.backend()

    /** What the SDK reports to the app. */
    private class Events : CrackleNewAdViewAdListener {
        val loaded = mutableListOf<CrackleAd>()
        var failed: AdsError? = null
        override fun onAdLoaded(crackleAd: CrackleAd) { loaded += crackleAd }
        override fun onAdFailedToLoad(adsError: AdsError) { failed = adsError }
        override fun onAdClicked() {}
        override fun onAdImpression() {}
    }

    @Before
    fun startSdk() {
        TestHost.initializeSdk()
        // As if the server's config also listed the units these tests load.
        AdCache.config.adUnits.items.addAll(EXTRA_UNITS)
        // Robolectric gives each test a new Application, while the SDK started once in this JVM
        // registered its activity callbacks on the first one: this test's app gets them too.
        val app = TestHost.app()
        val registered = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(app) as Collection<*>
        if (registered.none { it is AdViewLifecycleCallbacks }) app.registerActivityLifecycleCallbacks(AdViewLifecycleCallbacks())
        // The SDK outlives each test in this JVM: every test starts, as a fresh app would, with
        // nothing cached and no bid kept.
        AdCache.cachedAds.clear()
        BidRequester.bidQueue.clear()
    }

    @After
    fun stopBackend() {
        AdCache.config.adUnits.items.removeAll(EXTRA_UNITS)
        GmaControl.failLoad = false
        MintegralControl.failLoad = false
        backend.stop()
        System.clearProperty("crackle.api.baseUrl")
    }

    @Test
    fun bannerShowsTheNetworksAdFromGmaOrElseFromMintegral() {
        val events = Events()
        val gma = bannerView(events, "home_sports")
        gma.loadAd()
        assertTrue(waitFor { events.loaded.isNotEmpty() })
        val shown = gma.getView()
        assertTrue("$shown", shown is AdManagerAdView)
        assertEquals("/AD_MANAGER_NETWORK_CODE/crackle_banner_sports_1_C", (shown as AdManagerAdView).adUnitId)

        // GMA has no fill: the next network of the unit, Mintegral, fills the banner.
        GmaControl.failLoad = true
        val next = Events()
        val mintegral = bannerView(next, "home_sports")
        mintegral.loadAd()
        assertTrue(waitFor { next.loaded.isNotEmpty() })
        assertTrue(holds(mintegral.getView(), MBBannerView::class.java))
    }

    @Test
    fun crackleAdViewHoldsTheBanner() {
        // From the loader, for a unified unit.
        val fromLoader = Events()
        var adView: CrackleAdView? = null
        CrackleAdLoader.Builder(TestHost.app(), "home_sports")
            .forCrackleAdView({ adView = it }, AdSize.BANNER)
            .forNativeAd { }
            .withCrackleListener(fromLoader)
            .build()
            .loadAd()
        assertTrue(waitFor { adView != null })
        assertEquals(1, fromLoader.loaded.size)
        assertTrue(adView!!.getChildAt(0) is AdManagerAdView)

        // Loaded by itself, for a banner unit.
        val own = Events()
        val view = CrackleAdView(TestHost.app()).apply {
            setListener(own)
            setAdUnit("home_sports")
            setAdSizes(AdSize.BANNER)
        }
        view.loadAd()
        assertTrue(waitFor { own.loaded.isNotEmpty() })
        assertTrue(view.getChildAt(0) is AdManagerAdView)

        // Loading again keeps the sizes as the first load set them, one adaptive size in front.
        val formats = view.adFormats.toList()
        view.loadAd()
        assertTrue(waitFor { own.loaded.size >= 2 })
        assertEquals(formats, view.adFormats.toList())
    }

    @Test
    fun nativeAdIsRenderedThroughTheBinderFromGmaOrElseFromMintegral() {
        val gma = loadNative()
        val gmaView = render(gma)
        assertTrue(gmaView is NativeAdView)
        assertEquals("Ad /AD_MANAGER_NETWORK_CODE/crackle_native_sports_1_C", gma.headline)
        assertAssetsShown(gma, gmaView)

        GmaControl.failLoad = true
        val mintegral = loadNative()
        assertEquals("5", mintegral.name)
        assertEquals("Ad 2002", mintegral.headline)
        assertAssetsShown(mintegral, render(mintegral))
    }

    @Test
    fun noFillAnywhereReachesTheFailureCallback() {
        GmaControl.failLoad = true
        MintegralControl.failLoad = true
        val banner = Events()
        bannerView(banner, "home_sports").loadAd()
        assertTrue(waitFor { banner.failed != null })
        assertEquals(3, banner.failed!!.code)

        // One request after the other: the SDK's request ids are the request's millisecond.
        val native = Events()
        CrackleAdLoader.Builder(TestHost.app(), "home_sports")
            .forNativeAd { }
            .withCrackleListener(native)
            .build()
            .loadAd()
        assertTrue(waitFor { native.failed != null })
        assertEquals(3, native.failed!!.code)
        assertTrue(banner.loaded.isEmpty() && native.loaded.isEmpty())
    }

    @Test
    fun bannerWithoutSizesFailsToLoad() {
        // setAdSizes must come before loadAd: without it the load throws, and nothing is loaded.
        val events = Events()
        val mediation = CrackleMediationAdView(TestHost.app()).apply { setListener(events); setAdUnit("home_sports") }
        val view = CrackleAdView(TestHost.app()).apply { setListener(events); setAdUnit("home_sports") }
        for (load in listOf(mediation::loadAd, view::loadAd)) {
            assertEquals("Banner ad sizes are not set", assertThrows(IllegalArgumentException::class.java) { load() }.message)
        }
        idle(500)
        assertTrue(events.loaded.isEmpty() && events.failed == null)
    }

    @Test
    fun autoRefreshPausesAndResumesWithTheActivityAndEndsOnDestroy() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val events = Events()
        val view = CrackleMediationAdView(activity.get()).apply {
            setListener(events)
            setAdUnit("home_refresh")
            setAdSizes(AdSize.BANNER)
        }
        view.loadAd()
        assertTrue(waitFor { events.loaded.isNotEmpty() })
        view.startAutoRefresh()
        assertTrue(waitFor { events.loaded.size >= 2 })

        activity.pause()
        val paused = events.loaded.size
        idle(3_000)
        assertEquals(paused, events.loaded.size)

        activity.resume()
        assertTrue(waitFor { events.loaded.size > paused })

        // A refresh the network cannot fill is reported too.
        GmaControl.failLoad = true
        assertTrue(waitFor { events.failed != null })
        GmaControl.failLoad = false
        assertTrue(waitFor { events.loaded.size > paused + 1 })

        val host = FrameLayout(activity.get()).apply { addView(view.getView()) }
        view.destroy()
        val destroyed = events.loaded.size
        idle(3_000)
        assertEquals(destroyed, events.loaded.size)
        assertEquals(0, host.childCount)
    }

    private fun bannerView(events: Events, adUnit: String) = CrackleMediationAdView(TestHost.app()).apply {
        setListener(events)
        setAdUnit(adUnit)
        setAdSizes(AdSize.BANNER)
    }

    private fun loadNative(): CrackleNativeAd {
        var native: CrackleNativeAd? = null
        CrackleAdLoader.Builder(TestHost.app(), "home_sports")
            .forNativeAd { native = it }
            .build()
            .loadAd()
        assertTrue(waitFor { native != null })
        return native!!
    }

    /** Renders [ad] the way an app does: its network's showNativeAd into an SDK layout. */
    private fun render(ad: CrackleNativeAd): ViewGroup {
        val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.mediumRectangleWide)
            .setHeadlineTextViewId(NativeViewIds.headline)
            .setBodyTextViewId(NativeViewIds.body)
            .setCallToActionButtonId(NativeViewIds.callToAction)
            .setIconImageViewId(NativeViewIds.icon)
            .setMediaContentViewGroupId(NativeViewIds.media)
            .build()
        return AdCache.sspMap.getValue(ad.name).showNativeAd(TestHost.app(), ad, binder)
    }

    private fun assertAssetsShown(ad: CrackleNativeAd, view: ViewGroup) {
        assertNotNull(ad.headline)
        assertEquals(ad.headline, view.findViewById<TextView>(NativeViewIds.headline).text.toString())
        assertEquals(ad.body, view.findViewById<TextView>(NativeViewIds.body).text.toString())
        assertEquals(ad.callToAction, view.findViewById<TextView>(NativeViewIds.callToAction).text.toString())
    }

    /** Whether [view] is, or holds, a [type]. */
    private fun holds(view: View, type: Class<out View>): Boolean =
        type.isInstance(view) || view is ViewGroup && (0 until view.childCount).any { holds(view.getChildAt(it), type) }

    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private companion object {
        /**
         * Units the tests load ("..._sports" and "..._refresh" are picked by the app's placement
         * name): no caching ahead (j, k 0), GMA then Mintegral; the refresh banner refreshes every
         * second and keeps its sizes (ci -1).
         */
        val EXTRA_UNITS = listOf(
            """{"a": "Banner", "b": "stand-in-banner_sports", "c": "crackle_banner_sports", "e": "1001~2001", "h": ["3", "5"], "cg": [10000, 10000], "j": 0, "k": 0, "t": 1, "aq": 10000, "cl": 1}""",
            """{"a": "Banner", "b": "stand-in-banner_refresh", "c": "crackle_banner_refresh", "e": "1001~2001", "h": ["3"], "cg": [10000], "j": 0, "k": 0, "t": 1, "aq": 10000, "cl": 1, "ch": 1, "ci": -1}""",
            """{"a": "Unified", "b": "stand-in-unified_sports", "c": "crackle_unified_sports", "e": "1007~2007", "h": ["3", "5"], "cg": [10000, 10000], "j": 0, "k": 0, "t": 1, "aq": 10000, "cl": 1}""",
            """{"a": "Native", "b": "stand-in-native_sports", "c": "crackle_native_sports", "e": "1002~2002", "h": ["3", "5"], "cg": [10000, 10000], "j": 0, "k": 0, "t": 1, "aq": 10000, "cl": 1}"""
        ).map { Json.decodeFromString(AdUnitConfig.serializer(), it) }
    }
}
