package tech.jalvalor.core_sdk.core

import ad.cache.AdCache
import ad.cache.AdReturnTracker
import ad.cache.BidRequester
import ad.cache.CacheAd
import ad.cache.ConfigFetcher2
import ad.cache.ErrorReporter
import ad.cache.FullScreenAdData
import ad.cache.KeyForwarder
import ad.cache.ResponseComparator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The mediation engine's shared entry for the network adapters: it caches what they load, shows
 * full-screen views, keeps what the mediation host tells each network, and logs their errors.
 */
@Keep
object CrackleMediationManager {

    /** "1" when AppLovin MAX hosts the SDK, "2" for ironSource; empty when the app calls it directly. */
    @Volatile
    var mediationMode: String = ""

    /** What the last Ad Manager response named as its mediation adapter. */
    @Volatile
    var lastSspName: String = ""

    val mediationDataMap = ConcurrentHashMap<String, NetworkMediationData>()

    /** The placement, expiry (minutes) and price an adapter keeps for a loaded ad. */
    data class AdDetails(val placementId: String, val priority: Int, val cpm: Double)

    fun setCountryCode(context: Context, countryCode: String) {
        AdCache.defaultTag.set(countryCode)
        AdCache.scope.launch { ConfigFetcher2(context).dataStore.edit(KeyForwarder(countryCode)::forward) }
    }

    fun setNetworkMediationData(key: String, data: NetworkMediationData) {
        mediationDataMap[key] = data
    }

    fun getMediationData(sspName: String): NetworkMediationData? = mediationDataMap[sspName + "_ra"]

    /** The A/B switch of the server config: adapters then wait for their ad to be ready before caching it. */
    fun isAbEnabled(): Boolean = AdCache.config.ab

    fun logSspException(message: String, tag: String = "") {
        ErrorReporter.reportError(message, "SSP_EXCEPTION", requestParams = tag)
    }

    /** Delay before retry number [attempt]: 1 s, doubling up to 64 s. */
    fun getRetryDelayMillis(attempt: Int): Long = 1000L shl (attempt - 1).coerceIn(0, 6)

    fun addBid(bid: InAppBid) {
        BidRequester.bidQueue.add(bid)
    }

    /**
     * Caches an ad an adapter has loaded for the ad unit [adUnitId], valid for [expiryMinutes]
     * (AdCache.scheduleExpiry destroys it then); the cache is kept in ResponseComparator's order
     * (best first).
     */
    fun enqueueAd(
        context: Context,
        sspName: String,
        adFormat: AdFormat,
        ad: Any,
        expiryMinutes: Int,
        adUnitId: String,
        crackleAd: CrackleAd,
        requestId: String,
        isAddOnFormat: Boolean
    ) {
        try {
            val adUnitInfo = AdCache.findAdUnitInfo(adUnitId, adFormat)
                ?: AdUnitConfig(formatId = adFormat.formatId, b = adUnitId)
            val expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(expiryMinutes.toLong())
            AdCache.cachedAds.add(
                CacheAd(sspName, adUnitInfo, ad, expiryTime, crackleAd, null, requestId, adFormat, isAddOnFormat)
            )
            if (AdCache.cachedAds.size > 1) AdCache.cachedAds.sortWith(ResponseComparator())
            AdCache.scheduleExpiry(context)
        } catch (th: Throwable) {
            logSspException(th.stackTraceToString(), "ssp=$sspName&method=enqueueAd")
        }
    }

    /**
     * For an ad the network reports loaded before it can be shown: checks [isReady] once a second
     * for up to ten seconds. Once ready the ad is handed on ([onReady] with the expiry, then
     * [onLoaded]); otherwise the load fails ([onFail]), the ad is released ([onCleanup]) and the
     * adapter's [tag] is logged.
     */
    fun renderWhenReady(
        tag: String,
        expiryMinutes: Int,
        isReady: () -> Boolean,
        onReady: (Int) -> Unit,
        onFail: () -> Unit,
        onLoaded: () -> Unit,
        onCleanup: () -> Unit
    ) {
        MainThreadRunner.runRepeatingTaskUntil(0L, 1L, TimeUnit.SECONDS, 10, isReady, {}) {
            MainThreadRunner.runOnMainThread {
                if (isReady()) {
                    onReady(expiryMinutes)
                    onLoaded()
                } else {
                    onFail()
                    onCleanup()
                    logSspException("AD_NOT_READY", tag)
                }
            }
        }
    }

    /** Marks the ad request [requestId] as returned to the user, so its view is not reloaded. */
    fun trackImpression(requestId: String) {
        AdReturnTracker.checkAndMarkReturned(requestId)
    }

    fun trackAdClick(requestId: String) {
        AdReturnTracker.checkAndMarkReturned(requestId)
    }

    /** Keeps the mediation adapter an Ad Manager response names (its response info text). */
    fun handleGamInteraction(context: Context, responseInfo: String) {
        Regex("Mediation Adapter Class Name\"?:\\s*\"?([\\w.$]+)").find(responseInfo)?.let {
            lastSspName = it.groupValues[1].substringAfterLast('.')
        }
    }

    /** Shows [viewGroup] (or runs [adShowCallback]) in CrackleFullScreenActivity, counting down [priority] seconds. */
    fun showFullScreenAd(
        activity: Activity,
        sspName: String,
        viewGroup: ViewGroup?,
        adShowCallback: ((Any?) -> Any)? = null,
        priority: Int = 0,
        crackleAdListener: CrackleAdListener? = null,
        crackleNewAdListener: CrackleNewAdListener? = null,
        crackleUserRewardListener: CrackleUserRewardListener? = null,
        ad: Any? = null,
        disabledAdapterReferenceManualAdapterReloading: Boolean = false
    ) {
        val adId = UUID.randomUUID().toString()
        CrackleFullScreenActivity.fullScreenAdDataMap[adId] = FullScreenAdData(
            sspName, viewGroup, adShowCallback, priority.takeIf { it > 0 }, ad,
            crackleAdListener, crackleNewAdListener, crackleUserRewardListener
        )
        activity.startActivity(Intent(activity, CrackleFullScreenActivity::class.java).putExtra("AD_ID", adId))
    }
}

/** Other names the adapters and callbacks use for the one [CrackleMediationManager]. */
typealias NullAdViewListener = CrackleMediationManager
typealias MediationManager = CrackleMediationManager
