package tech.jalvalor.core_sdk.ads

import ad.cache.AdCache
import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.TestHost
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5
import com.google.android.gms.ads.StandInControl as GmaControl
import com.mbridge.msdk.StandInControl as MintegralControl

@RunWith(RobolectricTestRunner::class)
class FullScreenAdsTest {
    private val backend = TestHost.backend()
    private val app = TestHost.app()
    private val events = mutableListOf<String>()
    private val restoreConfig = mutableListOf<() -> Unit>()

    @Before
    fun start() {
        TestHost.initializeSdk()
        // The SDK's state lives in objects that outlast one test: start each test with no ads in the cache,
        // and with no Mintegral bid left pending by an earlier test (its adapter bids once per format
        // until that bid's ad is loaded, shown or fails).
        AdCache.cachedAds.clear()
        listOf(ZZS5.isInterstitialAdCalled, ZZS5.isRewardedAdCalled, ZZS5.isAppOpenAdCalled).forEach { it.set(false) }
    }

    @After
    fun stop() {
        restoreConfig.forEach { it() }
        GmaControl.failLoad = false
        GmaControl.failShow = false
        MintegralControl.failLoad = false
        backend.stop()
        System.clearProperty("crackle.api.baseUrl")
    }

    private val listener = object : CrackleNewAdListener {
        override fun onAdLoaded(eCpm: Double) { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failedToLoad ${adsError.message}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "failedToShow ${adsError.message}" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdImpression() { events += "impression" }
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun loadInterstitial(setUp: (CrackleInterstitialAd) -> Unit = {}): CrackleInterstitialAd {
        val ad = CrackleInterstitialAd(app, "stand-in-interstitial")
        ad.setListener(listener)
        setUp(ad)
        ad.loadAd()
        TestHost.waitFor { events.isNotEmpty() }
        return ad
    }

    /** For this test, the configured unit [unitId] as if the server had sent it with [change] applied. */
    private fun configureUnit(unitId: String, change: (AdUnitConfig) -> AdUnitConfig) {
        val units = AdCache.config.adUnits.items
        val index = units.indexOfFirst { it.b == unitId }
        val original = units[index]
        units[index] = change(original)
        restoreConfig += { units[units.indexOfFirst { it.b == unitId }] = original }
    }

    @Test
    fun interstitialLoadsShowsOnceAndRefillsTheCache() {
        val ad = loadInterstitial()
        assertEquals(listOf("loaded"), events)
        assertTrue(ad.isReady())
        // Mintegral's bid (1.0) is the floor the waterfall's GMA unit was asked at.
        assertEquals("3", ad.cachedAd!!.ssp)
        assertEquals(1.0, ad.cachedAd!!.crackleAd.eCpm, 0.0)
        // The returned ad left the cache, and a replacement was loaded into it.
        assertTrue(TestHost.waitFor { AdCache.cachedAds.any { it.adUnitInfo.b == "stand-in-interstitial" } })

        ad.showAd(activity())
        TestHost.waitFor { "dismissed" in events }
        assertEquals(listOf("loaded", "displayed", "impression", "dismissed"), events)
        // The shown ad is used up: the instance holds no ad any more.
        assertEquals(null, ad.cachedAd)
    }

    @Test
    fun interstitialFallsBackToTheBidderThenFailsWhenEveryNetworkFails() {
        GmaControl.failLoad = true
        val ad = loadInterstitial()
        assertEquals(listOf("loaded"), events)
        // Mintegral's bid (1.0) for the interstitial unit is what was loaded.
        assertEquals(listOf("5", 1.0), listOf(ad.cachedAd!!.ssp, ad.cachedAd!!.crackleAd.eCpm))
        ad.showAd(activity())
        assertTrue(TestHost.waitFor { "dismissed" in events })

        events.clear()
        AdCache.cachedAds.clear()
        MintegralControl.failLoad = true
        val failing = loadInterstitial()
        assertEquals(listOf("failedToLoad No Fill"), events)
        assertFalse(failing.isReady())
    }

    /** In a sandbox of its own, so no refill started by another test lands in the cache it empties. */
    @Test
    @Config(instrumentedPackages = ["tech.jalvalor.core_sdk.ads"])
    fun showFailsWithoutAnAdOrWhenTheNetworkFailsToShow() {
        val empty = CrackleInterstitialAd(app, "stand-in-interstitial")
        empty.setListener(listener)
        // The start's background preloads may have refilled the shared cache since setup.
        AdCache.cachedAds.clear()
        empty.showAd(activity())
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("failedToShow Ad does not exist"), events)

        events.clear()
        val ad = loadInterstitial()
        GmaControl.failShow = true
        ad.showAd(activity())
        TestHost.waitFor { events.size > 1 }
        assertEquals("failedToShow", events.last().substringBefore(" "))
        assertFalse("displayed" in events)
    }

    @Test
    fun rewardedAdRewardsTheUser() {
        val rewards = mutableListOf<String>()
        val ad = CrackleRewardedAd(app, "stand-in-rewarded")
        ad.setListener(listener)
        ad.setRewardedListener { rewards += "${it.amount} ${it.type}" }
        ad.loadAd()
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertTrue(ad.isReady())

        ad.showAd(activity())
        TestHost.waitFor { "dismissed" in events }
        assertEquals(listOf("loaded", "displayed", "impression", "dismissed"), events)
        assertEquals(1, rewards.size)
    }

    @Test
    fun rewardedAdFallsBackToTheBidderAndRewardsTheUser() {
        GmaControl.failLoad = true
        val rewards = mutableListOf<String>()
        val ad = CrackleRewardedAd(app, "stand-in-rewarded")
        ad.setListener(listener)
        ad.setRewardedListener { rewards += "${it.amount} ${it.type}" }
        ad.loadAd()
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        // Mintegral's bid (1.0) for the rewarded unit is what was loaded.
        assertEquals(listOf("5", 1.0), listOf(ad.cachedAd!!.ssp, ad.cachedAd!!.crackleAd.eCpm))

        ad.showAd(activity())
        TestHost.waitFor { "dismissed" in events }
        assertEquals(listOf("loaded", "displayed", "impression", "dismissed"), events)
        assertEquals(1, rewards.size)
    }

    @Test
    fun rewardedInterstitialRewardsTheUser() {
        val rewards = mutableListOf<String>()
        val ad = CrackleRewardedInterstitialAd(app, "stand-in-rewarded-interstitial")
        ad.setListener(listener)
        ad.setRewardedListener { rewards += "${it.amount} ${it.type}" }
        ad.loadAd()
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)

        ad.showAd(activity())
        TestHost.waitFor { "dismissed" in events }
        assertEquals(listOf("loaded", "displayed", "impression", "dismissed"), events)
        assertEquals(1, rewards.size)
    }

    @Test
    fun appOpenAdLoadsAndShows() {
        val ad = CrackleAppOpenAd(app, "stand-in-app-open")
        ad.setListener(listener)
        ad.loadAd()
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertTrue(ad.isReady())

        ad.showAd(activity())
        TestHost.waitFor { "dismissed" in events }
        assertEquals(listOf("loaded", "displayed", "impression", "dismissed"), events)
    }

    @Test
    fun fullScreenActivityCountsDownThenClosesWithDismissAndReward() {
        val host = activity()
        val adView = FrameLayout(app).apply { addView(TextView(app).apply { text = "native ad" }) }
        val rewards = mutableListOf<Int>()
        CrackleMediationManager.showFullScreenAd(
            host, "3", adView, priority = 3,
            crackleNewAdListener = listener,
            crackleUserRewardListener = { rewards += it.amount }
        )
        val intent = shadowOf(host).nextStartedActivity
        val controller = Robolectric.buildActivity(CrackleFullScreenActivity::class.java, intent).setup()
        val screen = controller.get()
        assertEquals(listOf("displayed", "impression"), events)
        assertTrue(adView.parent != null)
        assertTrue(screen.timerView.text.contains("3"))

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(screen.timerView.text.toString(), screen.timerView.text.contains("2"))
        // Back does not close the ad.
        screen.onBackPressedDispatcher.onBackPressed()
        assertFalse(screen.isFinishing)

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("✕", screen.timerView.text.toString())
        screen.timerView.performClick()
        // A second quick tap, before the screen is gone, rewards no more.
        screen.timerView.performClick()
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        TestHost.waitFor { "dismissed" in events }
        assertEquals(listOf("displayed", "impression", "dismissed"), events)
        assertEquals(listOf(1), rewards)
    }

    @Test
    fun winAndLossNoticesUpdateTheUnitStats() {
        val ad = loadInterstitial()
        val stats = { AdCache.limits.adItemList.items.firstOrNull { it.adUnitId == "stand-in-interstitial" } }
        val before = stats()?.totalBidCount ?: 0L
        ad.sendWinNotice()
        assertEquals(before + 1, stats()!!.totalBidCount)

        val lossesBefore = stats()!!.price
        val lost = ad.cachedAd!!
        ad.sendLossNotice(2.5)
        assertEquals(lossesBefore + 1, stats()!!.price)
        assertEquals(2.5, stats()!!.bidPrice, 0.0)
        // The lost ad goes back to the cache; the instance is released.
        assertTrue(lost in AdCache.cachedAds)
        assertEquals(null, ad.cachedAd)
    }

    @Test
    fun floorFromSfpOrBidPriceIsUsedByTheNextLoad() {
        // A cached ad below the floor is not taken; the network is asked at the floor instead.
        val cheap = loadInterstitial()
        assertTrue(TestHost.waitFor { AdCache.cachedAds.any { it.adUnitInfo.b == "stand-in-interstitial" } })
        events.clear()
        val floored = loadInterstitial { it.sfp(3.0) }
        assertEquals(listOf("loaded"), events)
        assertEquals(3.0, AdCache.getFloor("stand-in-interstitial"), 0.0)
        assertEquals(3.0, floored.cachedAd!!.crackleAd.eCpm, 0.0)
        assertNotSame(cheap.cachedAd!!.ad, floored.cachedAd!!.ad)

        events.clear()
        val bid = loadInterstitial { it.sendBidPrice(4.0) }
        assertEquals(4.0, bid.floorPrice, 0.0)
        assertEquals(4.0, bid.cachedAd!!.crackleAd.eCpm, 0.0)
    }

    @Test
    fun frequencyCapBlocksLoadsOnceReached() {
        // One show per hour, and no refill of the cache, so the second load has to ask the networks.
        configureUnit("stand-in-interstitial") { it.copy(l = 1, m = 3600, cacheMode = 0) }
        val ad = loadInterstitial()
        assertEquals(listOf("loaded"), events)
        ad.showAd(activity())
        TestHost.waitFor { "dismissed" in events }

        events.clear()
        // Only the cap stands between this load and the networks (loads that earlier tests left
        // scheduled may have filled the cache meanwhile).
        AdCache.cachedAds.clear()
        loadInterstitial()
        assertEquals(listOf("failedToLoad No Fill"), events)
    }

    @Test
    fun expiredAdIsNeitherReadyNorReturned() {
        val ad = loadInterstitial()
        val expired = ad.cachedAd!!.copy(expiryTime = System.currentTimeMillis() - 1)
        ad.cachedAd = expired
        AdCache.cachedAds.replaceAll { it.copy(expiryTime = System.currentTimeMillis() - 1) }
        assertFalse(ad.isReady())

        events.clear()
        ad.loadAd()
        TestHost.waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertNotSame(expired.ad, ad.cachedAd!!.ad)
        assertTrue(ad.isReady())
    }
}
