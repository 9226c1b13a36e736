/*
 * ExampleHostActivity chains SDK steps through callbacks. Initialisation starts the interstitial,
 * whose dismissal or failure starts the rewarded ad, then the banner, then the native ad, which
 * logs done. Every callback line goes to log. AppHostExample builds the activity against the
 * TestHost backend, waits for done and checks the log for the expected lines.
 */
package example

import android.app.Activity
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.TestHost
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import java.util.concurrent.CopyOnWriteArrayList

/** An app's screen using the SDK: it starts the SDK, then loads (and shows) one ad of each kind in turn. */
class ExampleHostActivity : Activity() {
    /**
     * A copy-on-write list, because the test thread reads it while callbacks append to it.
     */
    val log = CopyOnWriteArrayList<String>()

    private fun say(line: String) {
        println("app: $line")
        log += line
    }

    /** Prints each event of the ad [name]; [next] runs once the ad has been dismissed or failed. */
    private fun listener(name: String, onLoaded: () -> Unit, next: () -> Unit) = object : CrackleNewAdListener {
        // onLoaded lets each format show itself as soon as it loads.
        override fun onAdLoaded(eCpm: Double) { say("$name loaded"); onLoaded() }
        // A load failure still moves the chain on, so one missing ad does not stop the later
        // steps.
        override fun onAdFailedToLoad(adsError: AdsError) { say("$name failed to load: ${adsError.message}"); next() }
        override fun onAdDisplayed() = say("$name displayed")
        override fun onAdFailedToShow(adsError: AdsError) { say("$name failed to show: ${adsError.message}"); next() }
        override fun onAdDismissed() { say("$name dismissed"); next() }
        override fun onAdClicked() = say("$name clicked")
        override fun onAdImpression() = say("$name impression")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrackleSdk.initialize(this) {
            say("SDK initialized")
            // The chain of ads starts only after initialisation completes.
            showInterstitial()
        }
    }

    private fun showInterstitial() {
        val ad = CrackleInterstitialAd(this, "stand-in-interstitial")
        // The ad reference is captured so the loaded callback can show it on this activity.
        ad.setListener(listener("interstitial", { ad.showAd(this) }) { showRewarded() })
        ad.loadAd()
    }

    private fun showRewarded() {
        val ad = CrackleRewardedAd(this, "stand-in-rewarded")
        ad.setListener(listener("rewarded", { ad.showAd(this) }) { showBanner() })
        // Logs the reward's amount and type when the SDK grants it.
        ad.setRewardedListener { say("rewarded ${it.amount} ${it.type}") }
        ad.loadAd()
    }

    private fun showBanner() {
        val banner = CrackleMediationAdView(this)
        banner.setAdUnit("stand-in-banner")
        banner.setAdSizes(AdSize.BANNER)
        banner.setListener(object : CrackleNewAdViewAdListener {
            override fun onAdLoaded(crackleAd: CrackleAd) {
                // The banner becomes the screen content only once it has loaded.
                setContentView(banner.getView())
                say("banner loaded ${crackleAd.width}x${crackleAd.height}")
                loadNative()
            }
            // A banner failure also goes on to the native step.
            override fun onAdFailedToLoad(adsError: AdsError) { say("banner failed to load: ${adsError.message}"); loadNative() }
            override fun onAdClicked() = say("banner clicked")
            override fun onAdImpression() = say("banner impression")
        })
        banner.loadAd()
    }

    private fun loadNative() {
        // Only forNativeAd is set on this builder, so done is logged only after a native load
        // succeeds.
        CrackleAdLoader.Builder(this, "stand-in-native")
            .forNativeAd { say("native loaded: ${it.headline}"); say("done") }
            .build()
            .loadAd()
    }
}

/** Runs the example app under Robolectric against the stand-in backend, printing one line per SDK callback. */
@RunWith(RobolectricTestRunner::class)
class AppHostExample {
    /**
     * A fresh backend for each test instance, stopped after each test.
     */
    private val backend = TestHost.backend()

    @After
    fun stop() = backend.stop()

    @Test
    fun appStartsTheSdkAndShowsItsAds() {
        val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // Blocks until the native step has logged done.
        TestHost.waitFor { "done" in activity.log }
        // containsAll checks that the lines are present, not their order.
        assertTrue(activity.log.toString(), activity.log.containsAll(listOf(
            "SDK initialized", "interstitial loaded", "interstitial displayed", "interstitial dismissed",
            "rewarded loaded", "rewarded displayed", "rewarded dismissed", "banner loaded 320x50", "done"
        )))
        // Only the headline's prefix is fixed, so the rest of the headline may vary.
        assertTrue(activity.log.toString(), activity.log.any { it.startsWith("native loaded: Ad ") })
    }
}
