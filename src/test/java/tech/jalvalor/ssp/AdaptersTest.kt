/*
 * Robolectric tests that drive the ad adapters registered in AdCache.sspMap and the engine rules
 * that pick and cache them: floor-price tiers, frequency caps and cache expiry. The adapter tests
 * first call startSdk, which saves the config from stubs/tech/jalvalor/backend/adunits.json into
 * ConfigFetcher2's DataStore and runs SdkInitializer until keys "3", "5", "20" and "23" are
 * registered. They then call adapter load, bid or show methods directly with an Events listener
 * and poll with waitFor. Results are read back from the shared singletons AdCache.cachedAds and
 * BidRequester.bidQueue, so tests remove what they take to keep later tests unaffected.
 */
package tech.jalvalor.ssp

import ad.cache.AdCache
import ad.cache.AdItemList
import ad.cache.BidRequester
import ad.cache.CacheAd
import ad.cache.ConfigFetcher2
import ad.cache.FloorPriceUtils
import ad.cache.FrequencyCapManager
import ad.cache.SdkInitializer
import ad.cache.SspFrequencyCap
import android.app.Activity
import android.os.Bundle
import androidx.datastore.preferences.core.edit
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.TestHost
import tech.jalvalor.core_sdk.TestHost.waitFor
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.AddOnAdUnit
import tech.jalvalor.core_sdk.core.CoreConfig
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.TimedPayload
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.s5.ZZS5
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Jobs 12 (GMA / Ad Manager) and 13 (Mintegral), and the engine rules the adapters are picked and cached by. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    /**
     * Backend started per test instance and stopped in stopBackend; its recorded requests are
     * checked by the retry test.
     */
    private val backend = TestHost.backend()
    private val app = TestHost.app()

    @After
    fun stopBackend() {
        // Runs after every test: the StandInControl bidPrice and failLoad switches go back to
        // "1.0" and false, the values other tests' assertions expect, such as a bid price of 1.0.
        backend.stop()
        System.clearProperty("crackle.api.baseUrl")
        com.mbridge.msdk.StandInControl.bidPrice = "1.0"
        com.mbridge.msdk.StandInControl.failLoad = false
        com.google.android.gms.ads.StandInControl.failLoad = false
    }

    /** Full-screen, banner and native listener as the engine passes it, keeping what it was told. */
    private class Events : CrackleNewAdListener, CrackleNewAdViewAdListener {
        /**
         * Thread-safe list, because adapter callbacks may be appended from other threads while the
         * test thread polls it through waitFor.
         */
        val seen = CopyOnWriteArrayList<String>()
        override fun onAdLoaded(eCpm: Double) { seen.add("loaded $eCpm") }
        /**
         * The CrackleAd overload also records the size, so a banner reads "loaded 1.5 320x50" and
         * a native "loaded 1.5 0x0".
         */
        override fun onAdLoaded(crackleAd: CrackleAd) { seen.add("loaded ${crackleAd.eCpm} ${crackleAd.width}x${crackleAd.height}") }
        override fun onAdFailedToLoad(adsError: AdsError) { seen.add("failed ${adsError.code}") }
        override fun onAdDisplayed() { seen.add("displayed") }
        override fun onAdFailedToShow(adsError: AdsError) { seen.add("show failed") }
        override fun onAdDismissed() { seen.add("dismissed") }
        override fun onAdClicked() { seen.add("clicked") }
        override fun onAdImpression() { seen.add("impression") }
    }

    /**
     * The SDK's start as CrackleSdk.initialize runs it (SdkInitializer.run), with the stand-in server's config saved;
     * CrackleSdk.initialize itself starts once per process (SdkStartTest).
     */
    private fun startSdk() = runBlocking {
        // The config is decoded with ConfigFetcher2's own json instance so it goes through the
        // same serializer the SDK reads it back with.
        val config = File("stubs/tech/jalvalor/backend/adunits.json").readText()
            .let { ConfigFetcher2.json.decodeFromString(CoreConfig.serializer(), it) }
        ConfigFetcher2(app).dataStore.edit {
            // The saved copy has q replaced with the current time; everything else in the file's
            // config is kept.
            it[ConfigFetcher2.adUnitsKey] = ConfigFetcher2.json.encodeToString(CoreConfig.serializer(), config.copy(q = System.currentTimeMillis()))
            it[ConfigFetcher2.sdkData] = ConfigFetcher2.json.encodeToString(TimedPayload.serializer(), TimedPayload(savedVersion = "1.2.7"))
        }
        SdkInitializer.run(app)
        // startSdk only returns once all four adapter keys are in sspMap; the waitFor result is
        // not checked here.
        waitFor { AdCache.sspMap.keys.containsAll(listOf("3", "5", "20", "23")) }
    }

    @Test
    fun gmaAdaptersStartWithTheAppSettingsAndCacheTheirInterstitials() {
        // Both settings are set before startSdk so each adapter's init sees them, and are reset to
        // null in the finally block so other tests see the defaults.
        CrackleSettings.isChildUser = true
        CrackleSettings.setMuteVideo(true)
        // Dropping these keys first makes the waitFor below pass only once this start has
        // registered the adapters again.
        listOf("3", "20", "23").forEach { AdCache.sspMap.remove(it) }
        try {
            startSdk()
            assertTrue(waitFor { AdCache.sspMap.keys.containsAll(listOf("3", "20", "23")) })
            for (name in listOf("3", "20", "23")) {
                // its init puts the settings in place before MobileAds.initialize
                MobileAds.setRequestConfiguration(RequestConfiguration.Builder().build())
                com.google.android.gms.ads.StandInControl.appMuted = false
                var started = false
                val gma = AdCache.sspMap.getValue(name)
                // The callback flips started; the init arguments other than app and the callback
                // are left empty or zero.
                gma.init(app, "", "", 0, "") { started = true }
                assertTrue(waitFor { started })
                assertEquals(name, RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
                assertTrue(name, com.google.android.gms.ads.StandInControl.appMuted)

                // an interstitial loaded as the engine asks for it lands in the cache for 30 minutes
                val events = Events()
                // Floor price 1.5 and a validity of 30 minutes; the cached entry below must carry
                // this unit id, the ad id string and format I.
                gma.loadInterstitialAd(app, "/123/interstitial-$name", events, {}, {}, 1.5, "", emptyMap(), 10_000L, 0L, Bundle(),
                    30, 10_000L, "stand-in-interstitial", false, false)
                assertTrue(name, waitFor { events.seen.isNotEmpty() })
                assertEquals(listOf("loaded 1.5"), events.seen)
                val cached = AdCache.cachedAds.last { it.ssp == name }
                assertEquals(listOf(AdFormat.I, "stand-in-interstitial", "/123/interstitial-$name"),
                    listOf(cached.adFormat, cached.adUnitInfo.b, (cached.ad as AdManagerInterstitialAd).adUnitId))
                // The range allows for time spent between caching and this check: 30 minutes minus
                // up to one minute.
                assertTrue(cached.expiryTime - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
            }
        } finally {
            CrackleSettings.isChildUser = null
            CrackleSettings.isVideoMuted = null
        }
    }

    /** A banner and a native through each GMA adapter: the stand-in's ad is cached and its load reaches the listener. */
    @Test
    fun gmaAdaptersLoadBannersAndNatives() {
        startSdk()
        for (name in listOf("3", "20", "23")) {
            val gma = AdCache.sspMap.getValue(name)
            val banner = Events()
            gma.loadBannerAd(app, "/123/banner-$name", listOf(AdFormat.B()), banner, {}, {}, 1.5, "", emptyMap(), 10_000L, 0L,
                Bundle(), 30, 10_000L, false, "stand-in-banner", "", false, false)
            assertTrue(name, waitFor { banner.seen.isNotEmpty() })
            assertEquals(name, "loaded 1.5 320x50", banner.seen.first())
            // A banner is cached as a list holding a single AdManagerAdView, not as the view
            // itself.
            val view = (AdCache.cachedAds.last { it.ssp == name && it.adFormat is AdFormat.B }.ad as List<*>).single()
            assertEquals(name, "/123/banner-$name", (view as AdManagerAdView).adUnitId)

            val native = Events()
            gma.loadNativeAd(app, "/123/native-$name", native, {}, {}, 1.5, "", 10_000L, 0L, Bundle(), 30, 10_000L,
                "stand-in-native", "", false, false)
            assertTrue(name, waitFor { native.seen.isNotEmpty() })
            assertEquals(name, "loaded 1.5 0x0", native.seen.first())
            val ad = AdCache.cachedAds.last { it.ssp == name && it.adFormat == AdFormat.N }.ad as CrackleNativeAd
            // The native's name is the adapter's key and its headline is "Ad " followed by the
            // unit id.
            assertEquals(name, listOf(name, "Ad /123/native-$name"), listOf(ad.name, ad.headline))
        }
    }

    /** Without fill, each GMA adapter's banner, interstitial and native load reports the network's error, once. */
    @Test
    fun gmaAdaptersReportNoFillForEachFormat() {
        startSdk()
        // Set after startSdk so that only the loads fail, not the start.
        com.google.android.gms.ads.StandInControl.failLoad = true
        val answers = listOf("3", "20", "23").associateWith { name ->
            val gma = AdCache.sspMap.getValue(name)
            val banner = Events()
            val interstitial = Events()
            val native = Events()
            gma.loadBannerAd(app, "/123/banner", listOf(AdFormat.B()), banner, {}, {}, 1.5, "", emptyMap(), 10_000L, 0L,
                Bundle(), 30, 1_000L, false, "stand-in-banner", "", false, false)
            gma.loadInterstitialAd(app, "/123/interstitial", interstitial, {}, {}, 1.5, "", emptyMap(), 10_000L, 0L, Bundle(),
                30, 1_000L, "stand-in-interstitial", false, false)
            gma.loadNativeAd(app, "/123/native", native, {}, {}, 1.5, "", 10_000L, 0L, Bundle(), 30, 1_000L,
                "stand-in-native", "", false, false)
            listOf(banner, interstitial, native)
        }
        // All nine listeners, three formats for each of three adapters, must have an answer before
        // the counts are checked.
        assertTrue(waitFor { answers.values.flatten().all { it.seen.isNotEmpty() } })
        // the 1 s load timeouts pass without a second answer
        Thread.sleep(1_500)
        // Each listener holds exactly one entry with code 3, so a timeout after the failure did
        // not report a second time.
        answers.forEach { (name, events) -> events.forEach { assertEquals(name, listOf("failed 3"), it.seen) } }
    }

    @Test
    fun mintegralBidGoesToTheBidQueueAndItsSplashLoadsAndShows() {
        startSdk()
        assertTrue(waitFor { AdCache.sspMap.containsKey("5") })
        val mintegral = AdCache.sspMap.getValue("5")
        var answer = ""
        // A bid request for format AO with a floor of 0.5; the callback keeps "ready" or the error
        // message.
        mintegral.getBid(app, "1006~2006", AdFormat.AO, 0.5, emptyMap(), 10_000L, false, "stand-in-app-open",
            object : AdLoadCallback {
                override fun onAdReady() { answer = "ready" }
                override fun onAdError(adsError: AdsError) { answer = adsError.message }
            })
        assertTrue(waitFor { answer.isNotEmpty() })
        assertEquals("ready", answer)
        val bid = BidRequester.bidQueue.last { it.n == "5" }
        // The bid is removed from the shared queue so later tests do not find it.
        BidRequester.bidQueue.remove(bid)
        // Price 1.0 comes from the default bidPrice set in stopBackend; the token ends in the part
        // of the id after the tilde.
        assertEquals(listOf(1.0, "bid_token_2006", "stand-in-app-open", "1006~2006", true),
            listOf(bid.p, bid.o, bid.adId, bid.i, bid.isBidding))
        // The bid stays valid for 50 minutes, less up to one minute of elapsed time.
        assertTrue(bid.expiry - System.currentTimeMillis() in 49 * 60_000L..50 * 60_000L)

        // The engine loads the won bid with its token, then shows the cached splash.
        val events = Events()
        // The won bid's id, price and token are fed back into the load, as the engine does for a
        // bid it picked.
        mintegral.loadAppOpenAd(app, bid.i, events, {}, {}, bid.p, bid.o, emptyMap(), 10_000L, 0L, Bundle(), 0, 10_000L,
            "stand-in-app-open", false, false)
        assertTrue(waitFor { events.seen.isNotEmpty() })
        assertEquals(listOf("loaded 1.0"), events.seen)
        val cached = AdCache.cachedAds.last { it.ssp == "5" && it.adFormat == AdFormat.AO }
        // Taken out of the cache before showing, as the engine takes a cached ad it shows.
        AdCache.cachedAds.remove(cached)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        mintegral.showAppOpenAd(activity, cached.ad, null, events, {}, {}, 0)
        assertTrue(waitFor { "dismissed" in events.seen })
        // Callbacks arrive in this order for one show: displayed, impression, dismissed.
        assertEquals(listOf("loaded 1.0", "displayed", "impression", "dismissed"), events.seen)
        // ZZS5.isAppOpenAdCalled is false once the splash has been dismissed.
        assertFalse(ZZS5.isAppOpenAdCalled.get())
    }

    @Test
    fun aMintegralBidUnderTheFloorOrAFailedBidIsNoBid() {
        // Queue size before the bids; neither the low nor the failed bid may add an entry.
        val queued = BidRequester.bidQueue.size
        fun bid(): AdsError? {
            var error: AdsError? = null
            ZZS5.getInstance().getBid(app, "1003~2003", AdFormat.I, 0.5, emptyMap(), 10_000L, false, "stand-in-interstitial",
                object : AdLoadCallback {
                    override fun onAdReady() {}
                    override fun onAdError(adsError: AdsError) { error = adsError }
                })
            assertTrue(waitFor { error != null })
            return error
        }
        // A price of 0.4 is under the 0.5 floor passed to getBid, so the adapter answers with its
        // own no-bid message.
        com.mbridge.msdk.StandInControl.bidPrice = "0.4"
        assertEquals("Has no bid", bid()!!.message)
        // a failed bid request reports the network's message
        com.mbridge.msdk.StandInControl.failLoad = true
        assertEquals("no bid (stand-in)", bid()!!.message)
        // The queue size is unchanged after both bids.
        assertEquals(queued, BidRequester.bidQueue.size)
        // the format is free for the next round
        assertFalse(ZZS5.isInterstitialAdCalled.get())
    }

    /** Mintegral's start (ZZS5.retryInit, run by init) is tried every 10 s until it succeeds; only the 5th and 6th failures are logged. */
    @Test
    fun mintegralStartIsRetriedTenSecondsAfterAFailure() {
        startSdk()
        assertTrue(waitFor { AdCache.sspMap.containsKey("5") })
        // Removing the key makes the waitFor below pass only once the retried start registers it
        // again.
        AdCache.sspMap.remove("5")
        // The first start attempt fails and the counter drops to 0, so the retry ten seconds later
        // succeeds.
        com.mbridge.msdk.StandInControl.failInits = 1
        val triedAt = System.currentTimeMillis()
        ZZS5.getInstance().retryInit(app, "stand-in-key")
        assertTrue(waitFor { com.mbridge.msdk.StandInControl.failInits == 0 })
        assertTrue(waitFor { AdCache.sspMap.containsKey("5") })
        val startedIn = System.currentTimeMillis() - triedAt
        // Accepts 9.5 to 12 s around the 10 s retry delay.
        assertTrue(startedIn.toString(), startedIn in 9_500L..12_000L)
        // With only one failure, no request body reports an init error, as only the 5th and 6th
        // failures are logged.
        assertFalse(backend.requests.any { it.body.contains("init:errorMessage") })
    }

    /** An SSP with only the members the floor and cache rules use. */
    private fun ssp(name: String, programmatic: Boolean, destroyed: MutableList<Any> = ArrayList()): SSP =
        Proxy.newProxyInstance(SSP::class.java.classLoader, arrayOf(SSP::class.java)) { _, method, args ->
            when (method.name) {
                "getName" -> name
                "canSetFloorPriceProgrammatically" -> programmatic
                "destroyInterstitialAd" -> { destroyed.add(args[0]); null }
                else -> if (method.returnType == java.lang.Boolean.TYPE) false else null
            }
        } as SSP

    @Test
    fun floorPriceSelectsTheTierOfThePriceAndRotatesWithinIt() {
        // 4 ids, 2 per tier, tiers of 50 cents: up to 0.50 the first two, up to 1.00 the last two
        val unit = AdUnitConfig(formatId = "Interstitial", b = "floor-${System.nanoTime()}", af = "a,b,c,d", ag = 50, ac = 2)
        val tiered = ssp("12", programmatic = false)
        fun pick(price: Double) = FloorPriceUtils.selectFloorPriceAdUnit(unit, app, tiered, "12", price)
        assertTrue(pick(0.30) in listOf("a", "b"))
        assertTrue(pick(0.50) in listOf("a", "b"))
        // Two picks in the same tier return both of its ids, which shows the selection rotating
        // rather than repeating.
        val first = pick(0.51)
        val second = pick(1.00)
        assertTrue(first in listOf("c", "d"))
        assertEquals(setOf("c", "d"), setOf(first, second))
        // Above the top tier (2 tiers of 50 cents = 1.00) no id is returned, and the floor check
        // below fails at the same point.
        assertEquals("", pick(1.01))
        assertTrue(FloorPriceUtils.isFloorPriceSatisfied(unit, app, tiered, 1.00))
        assertFalse(FloorPriceUtils.isFloorPriceSatisfied(unit, app, tiered, 1.01))

        // an SSP that takes the floor in its request uses its own id list whatever the price
        val mintegral = ZZS5.getInstance()
        val direct = unit.copy(e = "p~u", bm = "pi~ui")
        // For ZZS5, which takes the floor in its request, e is returned even at a price of 99.0.
        assertEquals("p~u", FloorPriceUtils.selectFloorPriceAdUnit(direct, app, mintegral, "5", 99.0))
        // The add-on map holds bm for format I, paired with the given price 2.0.
        assertEquals(mapOf(AdFormat.I to ("pi~ui" to 2.0)), FloorPriceUtils.getAddOnAdUnits(direct, app, mintegral, 2.0))
    }

    @Test
    fun frequencyCapsBlockAfterTheLimitWithinTheWindow() {
        // Limit l of 2 requests within a window m of 1 s.
        val unit = AdUnitConfig(formatId = "Interstitial", b = "cap-${System.nanoTime()}", l = 2, m = 1)
        val loads = AtomicInteger()
        val capped = AtomicInteger()
        // Each check bumps capped when the unit is blocked and loads when it may load.
        fun check(u: AdUnitConfig) = FrequencyCapManager.checkFrequencyCap(u, true, java.util.concurrent.atomic.AtomicBoolean(), { capped.incrementAndGet() }, {}, { loads.incrementAndGet() })
        check(unit)
        FrequencyCapManager.recordRequest(unit.l, unit.b)
        check(unit)
        FrequencyCapManager.recordRequest(unit.l, unit.b)
        // Trace: check with 0 recorded loads, record, check with 1 loads, record, then this check
        // with 2 recorded hits the limit and caps, giving 2 loads and 1 cap.
        check(unit)
        assertEquals(2 to 1, loads.get() to capped.get())
        Thread.sleep(1_100) // the 1 s window has passed
        check(unit)
        assertEquals(3, loads.get())
        // a negative limit never caps
        val open = unit.copy(b = unit.b + "-open", l = -1)
        // Three records and checks with limit -1 all load, taking loads from 3 to 6 while capped
        // stays at 1.
        repeat(3) { FrequencyCapManager.recordRequest(open.l, open.b); check(open) }
        assertEquals(6 to 1, loads.get() to capped.get())
        // A unit with a negative limit is never written to the cache data.
        assertTrue(FrequencyCapManager.cacheData.a.items.none { it.a == open.b })

        // per SSP: at most frequencyCap loads in frequencyWindowSeconds; a cap of 0 blocks; unlisted SSPs are free
        val sspUnit = AdUnitConfig(b = "ssp-cap-${System.nanoTime()}", q = AdItemList(CopyOnWriteArrayList(listOf(
            AddOnAdUnit(a = "5", frequencyCap = 2, frequencyWindowSeconds = 60), AddOnAdUnit(a = "3", frequencyCap = 0)))))
        // Two loads fit the cap of 2 in 60 s; the third check is capped.
        repeat(2) {
            assertFalse(SspFrequencyCap.isFrequencyCapped(sspUnit, "5"))
            SspFrequencyCap.recordSspLoad(sspUnit, "5")
        }
        assertTrue(SspFrequencyCap.isFrequencyCapped(sspUnit, "5"))
        assertTrue(SspFrequencyCap.isFrequencyCapped(sspUnit, "3"))
        assertFalse(SspFrequencyCap.isFrequencyCapped(sspUnit, "20"))
    }

    @Test
    fun cachedAdsAreDestroyedWhenTheyExpire() {
        val destroyed = CopyOnWriteArrayList<Any>()
        // The proxy SSP records what AdCache asks it to destroy; here each ad object is its name
        // string.
        AdCache.sspMap["expiry-test"] = ssp("expiry-test", programmatic = true, destroyed)
        // Each entry expires expiresIn ms from now; l = 0 on its unit.
        fun ad(name: String, expiresIn: Long) = CacheAd("expiry-test", AdUnitConfig(formatId = "Interstitial", b = "expiry-$name", l = 0),
            name, System.currentTimeMillis() + expiresIn, CrackleAd(1.0, 0, 0), null, "", AdFormat.I, false)
        val stale = ad("stale", -1)
        val soon = ad("soon", 300)
        val later = ad("later", 60_000)
        AdCache.cachedAds.addAll(listOf(stale, soon, later))
        try {
            // scheduleExpiry destroys the already expired entry at once, before returning, and
            // plans a later check for the rest.
            AdCache.scheduleExpiry(app)
            assertEquals(listOf<Any>("stale"), destroyed.toList())
            assertTrue(AdCache.cachedAds.containsAll(listOf(soon, later)))
            // The entry due in 300 ms is destroyed and removed by the scheduled check, while the
            // one due in a minute stays.
            assertTrue(waitFor { "soon" in destroyed })
            assertFalse(soon in AdCache.cachedAds)
            assertTrue(later in AdCache.cachedAds)
            // A task is still pending for the remaining entry.
            assertNotEquals(null, AdCache.expiryTask)
            // an adapter's enqueueAd schedules the check too: an ad valid for 0 minutes goes at once
            CrackleMediationManager.enqueueAd(app, "expiry-test", AdFormat.I, "enqueued", 0, "expiry-enqueued", CrackleAd(1.0, 0, 0), "", false)
            assertTrue(waitFor { "enqueued" in destroyed })
            assertTrue(AdCache.cachedAds.none { it.ad == "enqueued" })
        } finally {
            // The entry not yet expired and the proxy SSP are removed so they do not reach other
            // tests.
            AdCache.cachedAds.remove(later)
            AdCache.sspMap.remove("expiry-test")
        }
    }
}
