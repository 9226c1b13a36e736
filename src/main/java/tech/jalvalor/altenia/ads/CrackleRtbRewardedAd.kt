/*
 * Loads and shows one rewarded full-screen ad. The ad comes from a cached bid, from a network bid
 * through RewardedBidLoader, or from markup the caller passes in. Markup containing `<VAST` is
 * parsed on a background thread, with a scheduled watchdog racing the parser on a shared
 * AtomicBoolean. populateFromBid then picks the creative, media file and icon, starts asset
 * downloads and reports success. show checks expiry and either starts ShowFullScreenVideo or shows
 * the FullScreenAdHolder built from the HTML. Helper classes read and write this ad's state
 * through the alias properties, so the expected order is setListener, load, wait for
 * onAdLoadSucceeded, then show.
 */
package tech.jalvalor.altenia.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.Keep
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import cache.CachedBid

import ads.util.AdErrorCode
import ads.util.TrackingHelper

import app.webview.DefaultValues
import app.webview.PlayerConfigStore

import ads.bidding.AssetDownloader
import ads.bidding.FullScreenAdHolder
import ads.bidding.RewardedAdEventHandler
import ads.bidding.RewardedAdEventHandler2
import ads.bidding.RewardedBidLoader

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

import app.bidding.BidRequestManager

import network.ConnectivityChecker

import tech.jalvalor.altenia.AdError
import tech.jalvalor.altenia.AlteNia
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.data.AdDataFullScreen
import tech.jalvalor.altenia.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.altenia.vast.ShowFullScreenVideo
import tech.jalvalor.altenia.vast4.Companion as CompanionAd
import tech.jalvalor.altenia.vast4.Creative
import tech.jalvalor.altenia.vast4.Icon
import tech.jalvalor.altenia.vast4.MediaFile
import tech.jalvalor.altenia.vast4.VastMacros

import app.vast.EventType
import app.vast.ResolvedVastAd
import app.vast.VastResolver

/**
 * Rewarded ad implementation for the Crackle RTB SDK.
 *
 * Wraps both static HTML interstitial content and VAST video ads under a
 * single load/show lifecycle. Decision to render as video or static is made
 * automatically by inspecting whether the ad markup contains a `<VAST` tag.
 *
 * Typical usage:
 * ```kotlin
 * val ad = CrackleRtbRewardedAd("your-ad-unit-id", true)
 * ad.setListener(myListener)
 * ad.load(context, floorPrice = 1.5, publisherDeadlineMs = 5000L)
 * // ... wait for onAdLoadSucceeded ...
 * ad.show(activity)
 * ```
 */
class CrackleRtbRewardedAd @Keep constructor() {

    /**
     * With the no-argument constructor adUnitId stays empty, and the network load then fails with
     * EMPTY_AD_UNIT.
     */
    @Keep
    constructor(adUnitId: String, requireConfigParams: Boolean) : this() {
        this.adUnitId = adUnitId
        this.requireConfigParams = requireConfigParams
    }

    /** The form the s13 adapter uses: [loadAd] then loads with [context]. */
    @Keep
    constructor(context: Context, adUnitId: String) : this(adUnitId, false) {
        // The context is stored so that loadAd can run without a context argument. If appContext
        // is null, loadAd returns without any callback.
        appContext = context
    }
    // ── Callback & context ────────────────────────────────────────────────

    var adListener: CrackleRtbRewardedAdListener? = null
    /**
     * Replaced on each load. show uses it to read connectivity, and loadStaticAd needs it to build
     * the renderer; with null, no renderer is built.
     */
    var appContext: Context? = null
    /**
     * Set on each show. The weak reference keeps the ad from holding the activity alive.
     */
    var activityReference: WeakReference<Activity>? = null
    /**
     * Passed along with every listener load callback. A cached bid's response supplies it.
     */
    var coreConfigParams: JsonObject? = null

    // ── Ad identity & configuration ───────────────────────────────────────

    var adUnitId: String = ""

    // ── Bid state ─────────────────────────────────────────────────────────

    var bidResponse: BidResponse? = null
    /**
     * Raw creative from the bid or from load(context, adm). Writing adm writes this same field.
     */
    var adMarkup: String = ""
    /**
     * Passed as the third argument of every addErrorLog call and exposed again as
     * errorLogEndpoint.
     */
    var demandPartner: String = ""
    /**
     * Holds the id extracted from the bid's impression tracker and is the first argument of every
     * addErrorLog call. sdkTag is the same field.
     */
    var impressionUrl: String = ""
    /**
     * Replaced by the bid's renderingParams string when a cached bid is used. Goes to
     * FullScreenAdHolder for static ads and to PlayerConfigStore for video.
     */
    var renderingParams: String = DefaultValues.defaultRenderingParams
    var showPrivacyIcon: Boolean = false

    // ── VAST / static content state ───────────────────────────────────────

    val isVastAd = AtomicBoolean(true)
    /**
     * Created in parseVastAsync; populateFromBid only creates one when none exists yet.
     */
    internal var vastResolver: VastResolver? = null
    var requestParams: VastMacros? = null
    var currentVast: ResolvedVastAd? = null
    /**
     * Filled again by populateFromBid, which chooses the first creative that has a linear element.
     */
    var selectedVastAd: Creative? = null
    var selectedMediaFile: MediaFile? = null
    var selectedCompanion: Icon? = null
    /**
     * JSON form of the end-card companions, handed to PlayerConfigStore just before the video
     * activity starts.
     */
    var trackingPayload: String = ""
    var companions: List<CompanionAd> = emptyList()
    /**
     * Progress trackers grouped by TrackingHelper.groupProgressEvents using the media duration in
     * seconds.
     */
    var slotEvents: Map<Int, List<String>> = emptyMap()

    // ── Static (HTML) rendering ───────────────────────────────────────────

    var fullScreenRenderer: FullScreenAdHolder? = null

    // ── Local video / icon URLs ───────────────────────────────────────────

    var localVideoUrl: String = ""
    var localIconUrl: String = ""
    var iconResourceUrl: String = ""

    // ── Lifecycle flags ───────────────────────────────────────────────────

    val loaded = AtomicBoolean(false)
    /**
     * Lifetime in seconds, replaced by the bid's expiryTime when present. For example, with 3600
     * and a load at second 1000, isAdValid holds until second 4599.
     */
    var expirySeconds = 3600
    /**
     * Epoch seconds of the last successful load. It is reset to 0 when show finds the ad expired.
     */
    var loadTimestamp: Long = 0L
    val initFlag = AtomicBoolean(false)
    val destroyedFlag = AtomicBoolean(false)
    val isRequested = AtomicBoolean(false)
    var requireConfigParams = false

    // ── Connection info & playback flags ──────────────────────────────────

    var connectionType: Int = -1
    val hasStarted = AtomicBoolean(false)
    val hasFinished = AtomicBoolean(false)
    val hasFailed = AtomicBoolean(false)
    val hasClicked = AtomicBoolean(false)
    /**
     * Set by launchVideoActivity when a downloaded video URL is present. assetDownloadedPassed
     * reads this same flag.
     */
    val hasLocalVideo = AtomicBoolean(false)

    // ── Device description ────────────────────────────────────────────────

    val deviceInfo = (" Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: " +
        "${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: " +
        "${Build.VERSION.RELEASE} ").trim()

    /**
     * When the publisher stops waiting for a network load (epoch millis, from publisherDeadlineMs):
     * a VAST parse still running then is reported as a timeout. 0 for a load of given markup, whose
     * parse gets 5000 ms.
     */
    var loadDeadlineAt = 0L

    // ── Names the ads/bidding helpers and the s13 adapter use ─────────────

    var listener: CrackleRtbRewardedAdListener?
        get() = adListener
        /**
         * A JvmName is needed because the generated setter would have the same JVM signature as
         * the setListener method below; both write adListener.
         */
        @JvmName("assignListener") set(value) {
            adListener = value
        }
    val context: Context? get() = appContext
    /**
     * Delegates to the property reference, so reads and writes of adm act on adMarkup directly.
     */
    var adm: String by this::adMarkup
    var sdkTag: String by this::impressionUrl
    val errorLogEndpoint: String get() = demandPartner
    /**
     * reference and viewReference both delegate to activityReference, so setting either replaces
     * the same weak reference.
     */
    var reference: WeakReference<Activity>? by this::activityReference
    var viewReference: WeakReference<Activity>? by this::activityReference
    val resolvedVastAd: ResolvedVastAd? get() = currentVast
    val requestContext: VastMacros? get() = requestParams
    val creative: Creative? get() = selectedVastAd
    val mediaFile: MediaFile? get() = selectedMediaFile
    val icon: Icon? get() = selectedCompanion

    // The player's state for the VAST macros, copied into requestContext as it changes
    var viewportSize: String by this::unsetValueA
    /**
     * These delegate to unsetValueA, B and C. populateFromBid reads them when it builds a new
     * VastMacros.
     */
    var playerState: String by this::unsetValueB
    var lastClickPosition: String by this::unsetValueC

    /** Set once AssetDownloader has saved the video; assetDownloadedPassed once the player got it. */
    val assetDownloaded = AtomicBoolean(false)
    /**
     * Not a separate flag: it returns hasLocalVideo.
     */
    val assetDownloadedPassed: AtomicBoolean get() = hasLocalVideo

    // Show state and the once-only flags of RewardedAdEventHandler (static) and
    // RewardedAdEventHandler2 (video)
    val isShowing = AtomicBoolean(false)
    val isDisplayed = AtomicBoolean(false)
    val isRewarded = AtomicBoolean(false)
    val impressionCounted = AtomicBoolean(false)
    val clickCounted = AtomicBoolean(false)
    val rewardGiven = AtomicBoolean(false)
    val impressionFired = AtomicBoolean(false)
    val impressionTrackersFired = AtomicBoolean(false)
    val clickTracked = AtomicBoolean(false)
    val companionStartFired = AtomicBoolean(false)
    val companionEndFired = AtomicBoolean(false)

    /**
     * Accepts "video" or "icon"; any other type leaves everything unchanged.
     */
    fun clearCachedAsset(assetType: String) = deleteCachedFile(assetType)

    /**
     * Static helpers that receive the ad as self, so the scheduler, the main-thread runner and the
     * background runner can call them.
     */
    companion object {
        /**
         * Resolves the file extension for a cached asset from known extensions
         * in the URL, falling back to a default for the given [assetType].
         */
        @JvmStatic
        internal fun resolveFileExtension(
            self: CrackleRtbRewardedAd,
            url: String,
            assetType: String,
        ): String = try {
            // The checks run in order and the first match wins. For example, "a.mp4?thumb=b.png"
            // gives "mp4" because ".mp4" is tested before ".png".
            when {
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"
                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"
                // Only reached when the URL contains none of the known extensions, so the asset
                // type picks the default.
                assetType == "video" -> "mp4"
                assetType == "icon" || assetType == "endCard" -> "png"
                else -> "dat"
            }
        } catch (e: Throwable) {
            "dat"
        }

        /**
         * Invoked by the VAST-parsing timeout watchdog. Atomically marks the
         * parser as done, then notifies the listener if parsing hadn't
         * finished yet.
         */
        @JvmStatic
        internal fun notifyParseTimeout(flag: AtomicBoolean, self: CrackleRtbRewardedAd) {
            // The parser and the watchdog both try to flip the flag. Only the one that succeeds
            // reports, so a timeout is never sent after the parser has already reported.
            if (flag.compareAndSet(false, true)) {
                self.adListener?.onAdLoadFailed(
                    AdError(1000, "Vast Parsing Timeout Error"),
                    self.coreConfigParams,
                )
            }
        }

        /** Attaches the listener to the static renderer and shows it. */
        @JvmStatic
        internal fun createStaticAdActivity(self: CrackleRtbRewardedAd, activity: Activity) {
            // With no renderer, nothing is shown and the listener gets no callback.
            try {
                self.fullScreenRenderer?.let { renderer ->
                    renderer.callback = RewardedAdEventHandler(self)
                    renderer.show(activity)
                }
            } catch (e: Throwable) {
                // Failures here are only logged; the listener is not told.
                BidRequestManager.addErrorLog(
                    self.impressionUrl,
                    "Sdk Ver: 2.2.29 FS Static Act Creation Error Time is : " +
                        "${System.currentTimeMillis()} Trace is ${e.stackTrace.joinToString("\n")}, " +
                        "and message is ${e.message}",
                    self.demandPartner,
                )
            }
        }

        /**
         * Parses [self]'s ad markup as VAST, using [timeoutFlag] and a scheduled
         * watchdog to guard against a hanging parser. A result that arrives after
         * the timeout is kept in the bid cache instead of being delivered.
         */
        @JvmStatic
        internal fun parseVastAsync(self: CrackleRtbRewardedAd, timeoutFlag: AtomicBoolean) {
            // Watchdog that reports a timeout if parsing has not finished by the publisher's deadline
            // (5000 ms when the load had none).
            // Whichever of the two sides flips the shared flag first wins.
            val pendingFuture: Future<*>? = ThreadManager.runScheduledTask(
                { notifyParseTimeout(timeoutFlag, self) },
                if (self.loadDeadlineAt > 0L) self.loadDeadlineAt - System.currentTimeMillis() else 5000L,
                TimeUnit.MILLISECONDS,
            )
            // Set only on the late path below, where parsing succeeded after the watchdog. It then
            // goes into the bid cache.
            var resolvedVastDoc: ResolvedVastAd? = null

            try {
                val parser = VastResolver()
                // Stored so that populateFromBid reuses this parser instead of creating another.
                self.vastResolver = parser
                // Runs synchronously on the background thread. Any exception goes to the catch
                // below.
                val vastInfo = parser.parseAdm(self.adMarkup)

                // True only if the parser finished before the watchdog. From then on the
                // watchdog's own compareAndSet fails and it stays silent.
                val parsedInTime = timeoutFlag.compareAndSet(false, true)
                if (parsedInTime) {
                    // cancel(false) does not interrupt a watchdog that is already running; the
                    // flag alone already stops it from reporting.
                    pendingFuture?.cancel(false)
                }

                if (parsedInTime) {
                    // A document with no ads fails with code 100 and is logged with the parse
                    // errors.
                    if (vastInfo.ads.isEmpty()) {
                        self.adListener?.onAdLoadFailed(
                            AdError(100, "Vast Parsing Failed Error"),
                            self.coreConfigParams,
                        )
                        BidRequestManager.addErrorLog(
                            self.impressionUrl,
                            "Sdk Ver: 2.2.29 Vast Parsing Failed Error " +
                                "Issue is ${vastInfo.errors} ConnectionType: ${self.connectionType} " +
                                "Time is : ${System.currentTimeMillis()}" +
                                "Adm is ${self.adMarkup}",
                            self.demandPartner,
                        )
                        return
                    }
                    // Only the first ad of the document is used.
                    self.currentVast = vastInfo.ads[0]
                    self.selectedVastAd = pickVastAd(self.currentVast)

                    // An empty creative list means there is nothing to play
                    val creatives = self.currentVast?.inline?.creatives
                    // Only an explicitly empty creative list blocks the load. A null list gives
                    // null != true, which passes. The chosen creative must also have a non-null
                    // mediaFiles.
                    if (creatives?.isEmpty() != true && self.selectedVastAd?.linear?.mediaFiles != null) {
                        // populateFromBid sends onAdLoadSucceeded itself, so the method returns
                        // without a further callback.
                        self.populateFromBid()
                        return
                    }
                    // The document parsed but has no playable linear creative.
                    self.adListener?.onAdLoadFailed(
                        AdError(100, "Vast Parsing Failed Error"),
                        self.coreConfigParams,
                    )
                    BidRequestManager.addErrorLog(
                        self.impressionUrl,
                        "Sdk Ver: 2.2.29 Vast Parsing Failed Error" +
                            "ConnectionType: ${self.connectionType}  Time is : " +
                            "${System.currentTimeMillis()}\nAdm is \n ${self.adMarkup}\n",
                        self.demandPartner,
                    )
                    return
                }

                if (parsedInTime) {
                    self.adListener?.onAdLoadFailed(
                        AdError(1000, "Vast Parsing Timeout Error"),
                        self.coreConfigParams,
                    )
                }

                // Reaching here means the watchdog won and the publisher already received the
                // timeout failure. The result is checked and kept for a later load instead of
                // being delivered.
                self.currentVast = vastInfo.ads.firstOrNull()
                self.selectedVastAd = pickVastAd(self.currentVast)

                val creatives = self.currentVast?.inline?.creatives
                if (creatives?.isEmpty() != true && self.selectedVastAd?.linear?.mediaFiles != null) {
                    self.currentVast = vastInfo.ads.firstOrNull()
                    resolvedVastDoc = self.currentVast
                } else {
                    // Only logged: the publisher was already called back by the watchdog.
                    BidRequestManager.addErrorLog(
                        self.impressionUrl,
                        "Sdk Ver: 2.2.29 Vast Parsing Issue After Pub Cb Error " +
                            "Issue is ${vastInfo.errors} ConnectionType: ${self.connectionType} Time is : " +
                            "${System.currentTimeMillis()} Adm is ${self.adMarkup}",
                        self.demandPartner,
                    )
                    return
                }
            } catch (ex: Throwable) {
                // On an exception the listener is told only if the watchdog has not already
                // reported. The log entry is written in both cases.
                if (timeoutFlag.compareAndSet(false, true)) {
                    pendingFuture?.cancel(false)
                    self.adListener?.onAdLoadFailed(
                        AdError(100, "Vast parsing failed."),
                        self.coreConfigParams,
                    )
                }
                BidRequestManager.addErrorLog(
                    self.impressionUrl,
                    "Sdk Ver: 2.2.29 Vast Parsing Failed Error " +
                        "Time is : ${System.currentTimeMillis()}\nAdm is \n ${self.adMarkup}\n" +
                        "Error Is: ${ex.message}",
                    self.demandPartner,
                )
                return
            }

            try {
                // Only a late successful parse gets here, because every in-time or failing path
                // returns earlier. A later network load with a low enough floor can pick up this
                // cached bid together with its parsed document.
                self.bidResponse?.let { response ->
                    TrackingHelper.cachedRewardedBids.add(CachedBid(response, vastDocument = resolvedVastDoc))
                }
            } catch (ignored: Throwable) {}
        }

        /**
         * Picks the first creative of a parsed VAST document that has a
         * linear element.
         */
        private fun pickVastAd(document: ResolvedVastAd?): Creative? =
            document?.inline?.creatives?.firstOrNull { creative -> creative.linear != null }

        /**
         * Launches [ShowFullScreenVideo] for [self] on the main thread,
         * wiring up all the playback parameters the activity needs.
         */
        @JvmStatic
        internal fun launchVideoActivity(self: CrackleRtbRewardedAd, activity: Activity) {
            try {
                val vastAdPod = self.selectedVastAd
                // The duration is converted to seconds, with 30 used when the creative has no
                // duration.
                val mediaDuration = vastAdPod?.linear?.duration?.let { TrackingHelper.parseTimeToSeconds(it) } ?: 30
                // The skip offset in the Intent is whatever parseSecondsOrDefault makes of the
                // creative's skipOffset, given the duration and 30.
                val offsetTime = TrackingHelper.parseSecondsOrDefault(mediaDuration, 30, self.selectedVastAd?.linear?.skipOffset)

                // Missing values become empty strings so every Intent extra is non-null.
                val adClickUrl = self.currentVast?.clickThroughUrl() ?: ""
                val companionClickUrl = self.selectedCompanion?.iconClicks?.iconClickThrough ?: ""
                val verifications = self.currentVast?.collectedVerifications
                // vendorList and paramsList come from the same verification list in the same
                // order, so index i refers to the same verification in both. jsResourceList is
                // flattened and can be longer.
                val verificationVendors = verifications?.map { v -> v.vendor } ?: emptyList()
                val verificationJsUrls =
                    verifications?.flatMap { v -> v.javaScriptResources }?.map { it.url }
                        ?: emptyList()
                val verificationParams = verifications?.map { v -> v.verificationParameters } ?: emptyList()

                val intent = Intent(activity, ShowFullScreenVideo::class.java)
                // The player receives the orientation of the launching activity.
                intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
                intent.putExtra("videoUrl", self.selectedMediaFile?.url ?: "")
                intent.putExtra("videoType", self.selectedMediaFile?.type ?: "")
                intent.putExtra("offsetTime", offsetTime)
                intent.putExtra("clickUrl", adClickUrl)
                intent.putExtra("iconStaticResourceUrl", self.iconResourceUrl)
                intent.putExtra("iconClickUrl", companionClickUrl)
                intent.putStringArrayListExtra("vendorList", ArrayList(verificationVendors))
                intent.putStringArrayListExtra("jsResourceList", ArrayList(verificationJsUrls))
                intent.putStringArrayListExtra("paramsList", ArrayList(verificationParams))
                intent.putExtra("localVideoUrl", self.localVideoUrl)
                intent.putExtra("localIconUrl", self.localIconUrl)
                // Only a non-empty downloaded URL marks the video as passed to the player.
                if (self.localVideoUrl != "") {
                    self.hasLocalVideo.set(true)
                }
                // A static slot: it must be set before startActivity so that the new activity
                // reports to this ad. Showing another ad replaces it.
                ShowFullScreenVideo.adEventListener = RewardedAdEventHandler2(self)
                // PlayerConfigStore is filled before the activity starts so the player can read
                // the end cards and the icon layout.
                PlayerConfigStore.setCmpData(self.trackingPayload)
                val companion = self.selectedCompanion
                PlayerConfigStore.setPlayerConfig(
                    self.renderingParams,
                    companion?.width,
                    companion?.height,
                    companion?.xPosition,
                    companion?.yPosition,
                )
                activity.startActivity(intent)
            } catch (e: Throwable) {
                // Only logged; the listener gets no display failure here.
                BidRequestManager.addErrorLog(
                    self.impressionUrl,
                    "Sdk Ver: 2.2.29 FS Video Act Creation Error " +
                        "Time is : ${System.currentTimeMillis()} stackTrace is " +
                        "${e.stackTrace.joinToString("\n")}  and message is ${e.localizedMessage}",
                    self.demandPartner,
                )
            }
        }
    }

    // ── Instance methods ──────────────────────────────────────────────────

    /**
     * Initializes post-bid state: sets up VAST parser and macros, selects the
     * winning media file and icon, caches media and icon assets, collects
     * progress and extension trackers, and fires the listener.
     */
    fun populateFromBid() {
        try {
            // Marked loaded first and cleared in the catch if any step throws.
            loaded.set(true)
            // The network path already has a parser from parseVastAsync; the cached path needs a
            // new one.
            if (vastResolver == null) {
                vastResolver = VastResolver()
            }
            // Fresh macros on each call: transactionId "-2", placementType 3, and the three player
            // values taken from unsetValueA, B and C.
            requestParams = VastMacros().apply {
                transactionId = placeholderValue
                placementType = defaultCount
                videoSize = unsetValueA
                playerState = unsetValueB
                clickPosition = unsetValueC
            }
            // Stored in seconds to match expirySeconds in isAdValid.
            loadTimestamp = System.currentTimeMillis() / 1000
            // Without a bid expiry, the previous value (3600 by default) is kept.
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            // Chosen again here because the cached path arrives with only currentVast set.
            selectedVastAd = currentVast?.inline?.creatives?.firstOrNull { it.linear != null }
            // The icon is the first icon of the first creative in iconsWithResource.
            selectedCompanion = currentVast?.iconsWithResource?.firstOrNull()?.linear?.icons?.firstOrNull()
            val mediaFiles = selectedVastAd?.linear?.mediaFiles?.mediaFiles
            // Position of each media type in the preferred order
            val typePriority = DefaultValues.defaultPairs.withIndex().associate { it.value to it.index }
            // Sorted by type priority, then files with an empty URL after those with one (false
            // sorts before true). sortedWith is stable, so ties keep document order.
            selectedMediaFile = mediaFiles
                ?.sortedWith(
                    compareBy<MediaFile> { typePriority[it.type] ?: Int.MAX_VALUE } then
                        compareBy<MediaFile> { it.url.isNullOrEmpty() },
                )
                ?.firstOrNull()
            if (selectedMediaFile?.url != "") {
                val mediaType = selectedMediaFile?.type ?: ""
                // Only cacheable media types are downloaded ahead of time.
                if (DefaultValues.cacheableMediaTypes.contains(mediaType)) {
                    val videoUrl = selectedMediaFile?.url ?: ""
                    // On API 29 and below no download starts, and the player gets the remote URL
                    // only.
                    if (Build.VERSION.SDK_INT > 29) {
                        // The download runs in its own coroutine and this method does not wait for
                        // it, so onAdLoadSucceeded can fire before the file exists.
                        ThreadManager.sdkIOScope.launch {
                            AssetDownloader(videoUrl, "video", this@CrackleRtbRewardedAd).download()
                        }
                    }
                }
            }
            // Uses the icon's static resource URL if it is non-empty, otherwise the first fallback
            // image URL, otherwise an empty string.
            iconResourceUrl = selectedCompanion?.staticResource?.url?.takeIf { it.isNotEmpty() }
                ?: (selectedCompanion?.iconClicks?.iconClickFallbackImages?.firstOrNull()?.staticResource?.url ?: "")
            if (iconResourceUrl != "") {
                val iconUrl = iconResourceUrl
                if (Build.VERSION.SDK_INT > 29) {
                    ThreadManager.sdkIOScope.launch {
                        AssetDownloader(iconUrl, "icon", this@CrackleRtbRewardedAd).download()
                    }
                }
            }
            // Commas are removed from each id so the comma separator stays unambiguous. For
            // example, ["A,1", "B"] becomes "A1,B".
            val adIdList = selectedVastAd?.universalAdIds
                ?.joinToString(separator = ",", transform = { it.idValue.replace(",", "") }).toString()
            requestParams?.universalAdIds = adIdList
            requestParams?.mediaUrl = selectedMediaFile?.url ?: ""
            // A missing, zero or negative duration becomes 30 seconds, so progress grouping always
            // has a positive length.
            val mediaDuration = selectedVastAd?.linear?.duration?.let { TrackingHelper.parseTimeToSeconds(it) }
                ?.takeIf { it > 0 }
                ?: 30
            // Progress trackers from the wrapper chain and from the chosen linear creative are
            // both passed to the grouping.
            val vastProgressTrackers =
                currentVast?.wrapperLinearTrackingEvents?.filter { it.event == EventType.PROGRESS } ?: emptyList()
            val linearProgressTrackers =
                selectedVastAd?.linear?.trackingEvents?.filter { it.event == EventType.PROGRESS }
                    ?: emptyList()
            slotEvents = TrackingHelper.groupProgressEvents(vastProgressTrackers, linearProgressTrackers, mediaDuration)
            // The companions that have a resource are the end cards shown after the video.
            val endCards = mutableListOf<CompanionAd>()
            // Collects the companions of every creative that has a resource into one flat list.
            currentVast?.companionsWithResource?.forEach { creative ->
                creative.companionAds?.companions?.forEach { companion -> endCards.add(companion) }
            }
            companions = endCards
            // This JSON form is passed to PlayerConfigStore when the video is shown. The list stays
            // in companions.
            trackingPayload = TrackingHelper.serializeTrackingEvents(endCards)
            // Reports the bid price, or 0.0 without a bid, in USD.
            adListener?.onAdLoadSucceeded(
                AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams),
            )
        } catch (e: Throwable) {
            // Any failure undoes loaded, reports INTERNAL_ERROR and logs the stack trace.
            loaded.set(false)
            adListener?.onAdLoadFailed(
                AdErrorCode.INTERNAL_ERROR,
                coreConfigParams,
            )
            BidRequestManager.addErrorLog(
                impressionUrl,
                "Sdk Ver: 2.2.29 Video Cache Error Time is : " +
                    "${System.currentTimeMillis()} stackTrace is " +
                    "${e.stackTrace.joinToString("\n")}  and message is ${e.localizedMessage}",
                demandPartner,
            )
        }
    }

    /**
     * Shows the HTML ad on the main thread if it is still valid; otherwise reports expiry.
     */
    fun showStaticAd(activity: Activity) {
        try {
            if (isAdValid()) {
                activityReference = WeakReference(activity)
                ThreadManager.runOnMainThread { createStaticAdActivity(this, activity) }
            } else {
                // An expired ad is cleared so that isReady returns false and a new load must fetch
                // another bid.
                loaded.set(false)
                loadTimestamp = 0L
                adListener?.onAdFailedToDisplay("Ad Expired Error")
                BidRequestManager.addErrorLog(
                    impressionUrl,
                    "Sdk Ver: 2.2.29 Ad Expired Error Time is : ${System.currentTimeMillis()}",
                    demandPartner,
                )
            }
        } catch (e: Throwable) {
            BidRequestManager.addErrorLog(
                impressionUrl,
                "Sdk Ver: 2.2.29 FS Static Start Error Time is : " +
                    "${System.currentTimeMillis()} Trace is ${e.stackTrace.joinToString("\n")} " +
                    "and message is ${e.message}",
                demandPartner,
            )
        }
    }

    /**
     * Deletes the downloaded file for the given asset type and clears its stored URL.
     */
    fun deleteCachedFile(assetType: String) {
        try {
            val filePath = when (assetType) {
                "video" -> localVideoUrl
                "icon" -> localIconUrl
                else -> return
            }
            if (filePath.startsWith("file://")) {
                val file = File(filePath.substring("file://".length))
                if (file.exists()) {
                    file.delete()
                }
            }
            // The stored URL is cleared even when the file was already gone.
            when (assetType) {
                "video" -> localVideoUrl = ""
                "icon" -> localIconUrl = ""
            }
        } catch (ignored: Throwable) {}
    }

    /**
     * Same validity check as showStaticAd, but an exception here also reaches the listener through
     * onAdFailedToDisplay.
     */
    fun showVideoAd(activity: Activity) {
        try {
            if (isAdValid()) {
                activityReference = WeakReference(activity)
                ThreadManager.runOnMainThread { launchVideoActivity(this, activity) }
            } else {
                loaded.set(false)
                loadTimestamp = 0L
                adListener?.onAdFailedToDisplay("Ad Expired Error")
                BidRequestManager.addErrorLog(
                    impressionUrl,
                    "Sdk Ver: 2.2.29 Ad Expired Error Time is : ${System.currentTimeMillis()}",
                    demandPartner,
                )
            }
        } catch (e: Throwable) {
            adListener?.onAdFailedToDisplay(e.message.orEmpty())
            BidRequestManager.addErrorLog(
                impressionUrl,
                "Sdk Ver: 2.2.29 FS Video Start Error Time is : " +
                    "${System.currentTimeMillis()}\nAdm is \n $adMarkup\nError Is: ${e.message}",
                demandPartner,
            )
        }
    }

    // ── Public API ────────────────────────────────────────────────────────

    @Keep
    fun isReady(): Boolean = loaded.get()

    /**
     * Returns `true` if the ad was loaded successfully and has not expired.
     */
    fun isAdValid(): Boolean = try {
        // False when not loaded. For example, with loadTimestamp 1000 and expirySeconds 3600 it is
        // true until second 4599. Any exception also gives false.
        loaded.get() && System.currentTimeMillis() / 1000 - loadTimestamp < expirySeconds
    } catch (e: Throwable) {
        false
    }

    /**
     * Attempts to construct a static HTML interstitial renderer from the
     * stored [adMarkup] and notifies the listener of success or failure.
     */
    fun loadStaticAd() {
        // Builds the HTML renderer and reports success; an exception reports code 1001 with its
        // message.
        try {
            fullScreenRenderer = appContext?.let {
                FullScreenAdHolder(it, adMarkup, renderingParams, showPrivacyIcon)
            }
            // Set even when appContext was null and no renderer was built.
            loaded.set(true)
            loadTimestamp = System.currentTimeMillis() / 1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            adListener?.onAdLoadSucceeded(
                AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams),
            )
        } catch (e: Throwable) {
            adListener?.onAdLoadFailed(
                AdError(1001, e.message.toString()),
                coreConfigParams,
            )
            BidRequestManager.addErrorLog(
                impressionUrl,
                "Sdk Ver: 2.2.29  Time is : ${System.currentTimeMillis()}" +
                    "\nAdm is \n $adMarkup\nError Is: ${e.message}",
                demandPartner,
            )
        }
    }

    /**
     * Creates the timeout flag and starts the VAST parser on a background thread.
     */
    fun loadVastAd() {
        // A new flag per load, so the watchdog of an earlier load cannot suppress or trigger
        // reports for this one.
        val parseTimedOut = AtomicBoolean(false)
        ThreadManager.runBackgroundTask { parseVastAsync(this, parseTimedOut) }
    }

    // ── Public lifecycle methods ───────────────────────────────────────────

    @Keep
    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        // Checks run in order: a still-valid ad succeeds at once, then the SDK must be
        // initialized, then the ad unit id must be non-empty.
        try {
            if (isAdValid()) {
                adListener?.onAdLoadSucceeded(
                    AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams),
                )
                return
            }
            if (!AlteNia.isInitialized.get()) {
                adListener?.onAdLoadFailed(
                    AdError(-1, "SDK is not initialized"),
                    coreConfigParams,
                )
                return
            }
            if (adUnitId.isEmpty()) {
                adListener?.onAdLoadFailed(
                    AdErrorCode.EMPTY_AD_UNIT,
                    coreConfigParams,
                )
                return
            }
            appContext = context
            connectionType = ConnectivityChecker.connectionType(context)
            // The deadline is an absolute time. For example, now=1,000,000 with 5000 gives
            // 1,005,000, which the VAST watchdog counts down to.
            loadDeadlineAt = System.currentTimeMillis() + publisherDeadlineMs
            // A bid without a price counts as 0.0 and so qualifies only when the floor is 0 or
            // lower.
            val candidates = TrackingHelper.cachedRewardedBids.filter { entry -> (entry.response?.price ?: 0.0) >= floorPrice }
            // Chooses the cheapest bid that still meets the floor. With a floor of 1.5 and cached
            // prices 1.0, 2.0 and 3.0, the 2.0 bid is used.
            val cachedEntry: CachedBid? = candidates.minByOrNull { it.response?.price ?: Double.MAX_VALUE }
            if (cachedEntry != null) {
                // Removed so that no other ad instance takes the same cached bid.
                TrackingHelper.cachedRewardedBids.remove(cachedEntry)
                bidResponse = cachedEntry.response
                coreConfigParams = cachedEntry.response?.coreConfigParams
                renderingParams = bidResponse?.renderingParams?.toString() ?: DefaultValues.defaultRenderingParams
                isVastAd.set(true)
                adMarkup = bidResponse?.adm ?: ""
                // Error logging is switched on only when logEnabled converts to 1.
                BidRequestManager.enabled.set(bidResponse?.logEnabled?.toInt() == 1)
                demandPartner = bidResponse?.demandPartner ?: ""
                impressionUrl = TrackingHelper.extractImpressionId(bidResponse?.impressionTracker ?: "")
                // The cached document is reused, so no second parse happens before
                // populateFromBid.
                currentVast = cachedEntry.vastDocument
                showPrivacyIcon = bidResponse?.privacyIconDisplay ?: false
                populateFromBid()
            } else {
                // With no cached bid meeting the floor, RewardedBidLoader fetches one on the IO
                // scope and takes over the rest of the load.
                ThreadManager.sdkIOScope.launch {
                    RewardedBidLoader(context, this@CrackleRtbRewardedAd, floorPrice).load()
                }
            }
        } catch (e: Throwable) {
            adListener?.onAdLoadFailed(
                AdError(900, "Undefined Error"),
                coreConfigParams,
            )
            BidRequestManager.addErrorLog(
                impressionUrl,
                "Sdk Ver: 2.2.29 Request Generation Error " +
                    "Time is : ${System.currentTimeMillis()} stackTrace is " +
                    "${e.stackTrace.joinToString("\n")}  and message is ${e.localizedMessage}",
                demandPartner,
            )
        }
    }

    /**
     * Loads caller-supplied markup. An already valid ad is reported with a fixed price of 1.0.
     */
    @Keep
    fun load(context: Context, adm: String) {
        try {
            if (isAdValid()) {
                adListener?.onAdLoadSucceeded(
                    AdDataFullScreen(1.0, "USD", coreConfigParams),
                )
                return
            }
            appContext = context
            // A zero deadline gives the VAST watchdog its fixed 5000 ms.
            loadDeadlineAt = 0L
            adMarkup = adm
            // A case-sensitive substring test decides between the video and HTML paths.
            if (adm.contains("<VAST")) {
                isVastAd.set(true)
                loadVastAd()
            } else {
                isVastAd.set(false)
                loadStaticAd()
            }
        } catch (ignored: Throwable) {
            adListener?.onAdLoadFailed(
                AdError(900, "Undefined Error"),
                coreConfigParams,
            )
        }
    }

    /** Loads with no floor price and a 5000 ms deadline, with the context of the constructor. */
    @Keep
    fun loadAd() {
        // A floor of 0.0 lets any cached bid with a non-negative price qualify.
        load(appContext ?: return, 0.0, 5000L)
    }

    @Keep
    fun setListener(listener: CrackleRtbRewardedAdListener) {
        // Replaces any previous listener; later callbacks go only to the new one.
        try {
            adListener = listener
        } catch (ignored: Throwable) {}
    }

    @Keep
    fun show(activity: Activity) {
        try {
            // Connectivity is measured again at show time; without a context it is -1.
            connectionType = appContext?.let { ConnectivityChecker.connectionType(it) } ?: -1
            // The path chosen at load time decides whether the video activity or the HTML renderer
            // is used.
            if (isVastAd.get()) {
                showVideoAd(activity)
            } else {
                showStaticAd(activity)
            }
        } catch (e: Throwable) {
            adListener?.onAdFailedToDisplay("Unknown Error")
            BidRequestManager.addErrorLog(
                impressionUrl,
                "Sdk Ver: 2.2.29 Unknown Error " +
                    "Time is : ${System.currentTimeMillis()}    ${e.message}\nAdm is \n $adMarkup\n",
                demandPartner,
            )
        }
    }

    // ── Field defaults ────────────────────────────────────────────────────

    val configKey: Preferences.Key<String> = stringPreferencesKey("fs_config")
    /**
     * Written into the VAST macros as transactionId by populateFromBid.
     */
    val placeholderValue = "-2"
    /**
     * Written into the VAST macros as placementType.
     */
    val defaultCount = 3
    /**
     * These back viewportSize, playerState and lastClickPosition, and populateFromBid copies them
     * into the macros as videoSize, playerState and clickPosition.
     */
    var unsetValueA = "-1"
    var unsetValueB = "-1"
    var unsetValueC = "-1"
}
