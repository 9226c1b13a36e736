package tech.jalvalor.altenia.ads

import ads.bidding.FullScreenAdHolder
import ads.bidding.InterstitialAdEventListener
import ads.bidding.InterstitialResponseLoader
import ads.util.AdErrorCode
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import app.bidding.BidRequestManager
import app.webview.DefaultValues
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import network.ConnectivityChecker
import tech.jalvalor.altenia.AdError
import tech.jalvalor.altenia.AlteNia
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.data.AdDataFullScreen
import tech.jalvalor.altenia.data.CrackleReward
import tech.jalvalor.altenia.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.altenia.listeners.CrackleRtbRewardedAdListener

/**
 * Interstitial ad of the Crackle RTB SDK: the rewarded ad without the reward.
 *
 * [loadAd] requests an interstitial bid (InterstitialResponseLoader). An HTML bid is shown in
 * ShowFullScreenStatic; a VAST bid is parsed, cached and played by a [CrackleRtbRewardedAd] whose
 * reward goes nowhere, so both formats share one video path.
 *
 * ```kotlin
 * val ad = CrackleRtbInterstitialAd(context, "your-ad-unit-id")
 * ad.listener = myListener
 * ad.loadAd()
 * // ... after onAdLoadSucceeded ...
 * if (ad.isReady) ad.show(activity)
 * ```
 */
class CrackleRtbInterstitialAd @Keep constructor(val context: Context, val adUnitId: String) {

    var listener: CrackleRtbInterstitialAdListener? = null
    var requireConfigParams = false
    var coreConfigParams: JsonObject? = null

    // ── Bid state (set by InterstitialResponseLoader) ─────────────────────

    var bidResponse: BidResponse? = null
    var adm: String = ""
    var demandPartner: String = ""

    /** The bid's id from its impression URL, the tag of its error logs. */
    var impressionUrl: String = ""

    /** The bid's rendering params (JSON), the defaults when it has none. */
    var sessionId: String = DefaultValues.defaultRenderingParams
    var privacyIconEnabled: Boolean = false

    /** True for a VAST bid; the loader clears it for an HTML bid. */
    val renderedFromBid = AtomicBoolean(true)

    /** The DataStore key the default rendering params are saved under. */
    val fsConfig: Preferences.Key<String> = stringPreferencesKey("fs_config")

    // ── Show state (read and set by InterstitialAdEventListener) ──────────

    /** The HTML ad is loaded and not yet dismissed. */
    val isAdReady = AtomicBoolean(false)

    // The static ad downloads no assets, so these stay false in its error logs.
    val hasImpression = AtomicBoolean(false)
    val videoCached = AtomicBoolean(false)

    // Once-only flags: display (isSkipped), impression (isLoading) and click (isShowing) counting
    val isSkipped = AtomicBoolean(false)
    val isLoading = AtomicBoolean(false)
    val isShowing = AtomicBoolean(false)
    var activityRef: WeakReference<Activity>? = null
    var connectionType: Int = -1
    val deviceInfo = (" Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: " +
        "${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: " +
        "${Build.VERSION.RELEASE} ").trim()

    private var staticAd: FullScreenAdHolder? = null
    private var videoAd: CrackleRtbRewardedAd? = null

    /** True once a bid has loaded and, for an HTML ad, until it is dismissed. */
    val isReady: Boolean
        get() = if (renderedFromBid.get()) videoAd?.isReady() == true else isAdReady.get()

    /** Requests an interstitial bid with no floor price; the result goes to [listener]. */
    @Keep
    fun loadAd() {
        try {
            if (!AlteNia.isInitialized.get()) {
                listener?.onAdLoadFailed(AdErrorCode.NOT_INITIALIZED, coreConfigParams)
                return
            }
            if (adUnitId.isEmpty()) {
                listener?.onAdLoadFailed(AdErrorCode.EMPTY_AD_UNIT, coreConfigParams)
                return
            }
            connectionType = ConnectivityChecker.connectionType(context)
            ThreadManager.sdkIOScope.launch {
                InterstitialResponseLoader(context, this@CrackleRtbInterstitialAd, 0.0).load()
            }
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"), coreConfigParams)
        }
    }

    /** Hands the VAST markup to a rewarded ad without reward, which parses it in the background. */
    fun parseVastInBackground() {
        videoAd = CrackleRtbRewardedAd(adUnitId, requireConfigParams).also {
            it.listener = NoRewardListener(this)
            it.appContext = context
            it.bidResponse = bidResponse
            it.coreConfigParams = coreConfigParams
            it.renderingParams = sessionId
            it.adMarkup = adm
            it.demandPartner = demandPartner
            it.impressionUrl = impressionUrl
            it.showPrivacyIcon = privacyIconEnabled
            it.loadVastAd()
        }
    }

    /** Wraps the HTML markup for ShowFullScreenStatic and reports the load. */
    fun loadHtmlAd() {
        try {
            staticAd = FullScreenAdHolder(context, adm, sessionId, privacyIconEnabled)
            isAdReady.set(true)
            listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams))
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(1001, e.message.toString()), coreConfigParams)
            BidRequestManager.addErrorLog(
                impressionUrl,
                "Sdk Ver: 2.2.29  Time is : ${System.currentTimeMillis()}\nAdm is \n $adm\nError Is: ${e.message}",
                demandPartner
            )
        }
    }

    @Keep
    fun show(activity: Activity) {
        try {
            if (!isReady) {
                listener?.onAdFailedToDisplay("Ad Not Ready Error")
                return
            }
            connectionType = ConnectivityChecker.connectionType(context)
            activityRef = WeakReference(activity)
            if (renderedFromBid.get()) {
                videoAd?.show(activity)
            } else {
                staticAd?.callback = InterstitialAdEventListener(this)
                staticAd?.show(activity)
            }
        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay("Unknown Error")
        }
    }

    /** Passes the video ad's events on to the interstitial's listener, all but the reward. */
    private class NoRewardListener(private val ad: CrackleRtbInterstitialAd) : CrackleRtbRewardedAdListener {
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            ad.listener?.onAdLoadSucceeded(adData)
        }

        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            ad.listener?.onAdLoadFailed(error, configParams)
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            ad.listener?.onAdFailedToDisplay(errMsg)
        }

        override fun onAdDisplayed() {
            ad.listener?.onAdDisplayed()
        }

        override fun onAdImpression() {
            ad.listener?.onAdImpression()
        }

        override fun onAdClicked() {
            ad.listener?.onAdClicked()
        }

        override fun onAdDismissed() {
            ad.listener?.onAdDismissed()
        }

        override fun onUserRewarded(reward: CrackleReward) {}
    }
}
