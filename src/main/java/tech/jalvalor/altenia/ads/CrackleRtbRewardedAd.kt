package tech.jalvalor.altenia.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.Keep
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys

import cache.CachedBid

import common.AdErrors
import common.AdUtils

import config.AdDefaults
import config.VideoAdSession

import fullscreen.FullScreenStaticAd
import fullscreen.StaticAdListener
import fullscreen.VideoAdListener
import fullscreen.cacheAdAsset
import fullscreen.requestRewardedBid

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

import logging.RemoteLogger

import network.NetworkUtils

import tech.jalvalor.altenia.AdError
import tech.jalvalor.altenia.AlteNia
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.data.AdDataFullScreen
import tech.jalvalor.altenia.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.altenia.vast.ShowFullScreenVideo
import tech.jalvalor.altenia.vast4.Creative
import tech.jalvalor.altenia.vast4.Icon
import tech.jalvalor.altenia.vast4.MediaFile
import tech.jalvalor.altenia.vast4.VastMacros

import vastparser.TrackingEvent
import vastparser.VastDocument
import vastparser.VastParser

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

    @Keep
    constructor(adUnitId: String, requireConfigParams: Boolean) : this() {
        this.adUnitId = adUnitId
        this.requireConfigParams = requireConfigParams
    }
    // ── Callback & context ────────────────────────────────────────────────

    var adListener: CrackleRtbRewardedAdListener? = null
    var appContext: Context? = null
    var activityReference: WeakReference<Activity>? = null
    var coreConfigParams: JsonObject? = null

    // ── Ad identity & configuration ───────────────────────────────────────

    var adUnitId: String = ""

    // ── Bid state ─────────────────────────────────────────────────────────

    var bidResponse: BidResponse? = null
    var adMarkup: String = ""
    var demandPartner: String = ""
    var impressionUrl: String = ""
    var renderingParams: String = AdDefaults.defaultRenderingParams()
    var showPrivacyIcon: Boolean = false

    // ── VAST / static content state ───────────────────────────────────────

    val isVastAd = AtomicBoolean(true)
    var vastParser: VastParser? = null
    var requestParams: VastMacros? = null
    var currentVast: VastDocument? = null
    var selectedVastAd: Creative? = null
    var selectedMediaFile: MediaFile? = null
    var selectedCompanion: Icon? = null
    var trackingPayload: String = ""
    var trackingUrls: List<String> = emptyList()
    var trackingMacros: Map<String, String> = emptyMap()

    // ── Static (HTML) rendering ───────────────────────────────────────────

    var fullScreenRenderer: FullScreenStaticAd? = null

    // ── Local video / icon URLs ───────────────────────────────────────────

    var localVideoUrl: String = ""
    var localIconUrl: String = ""
    var iconResourceUrl: String = ""

    // ── Lifecycle flags ───────────────────────────────────────────────────

    val loaded = AtomicBoolean(false)
    /**
     * Ad lifetime in seconds, replaced by the bid's expiryTime when the bid has one.
     */
    var expirySeconds = 3600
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
    val hasLocalVideo = AtomicBoolean(false)

    // ── Device description ────────────────────────────────────────────────

    val deviceInfo = (" Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: " +
        "${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: " +
        "${Build.VERSION.RELEASE} ").trim()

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
            // Checks run in order, so a URL containing several known extensions gets the first one
            // matched. The asset type is used only when no extension is found in the URL.
            when {
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"
                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"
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
            // Reports the timeout only if the parser has not already claimed the flag. A parser
            // that finishes later takes the late path and does not notify again.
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
            try {
                self.fullScreenRenderer?.let { renderer ->
                    renderer.listener = StaticAdListener(self)
                    renderer.show(activity)
                }
            } catch (e: Throwable) {
                RemoteLogger.log(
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
            // Watchdog that reports a timeout if parsing has not finished within 5000 ms.
            // Whichever of the two sides flips the shared flag first wins.
            val pendingFuture: Future<*>? = ThreadManager.runScheduledTask(
                { notifyParseTimeout(timeoutFlag, self) },
                5000L,
                TimeUnit.MILLISECONDS,
            )
            var resolvedVastDoc: VastDocument? = null

            try {
                val parser = VastParser()
                self.vastParser = parser
                val vastInfo = parser.parse(self.adMarkup)

                // Both this call and the watchdog flip the same flag from false to true. Only the
                // one that flips it first reports to the listener, so a load never gets both a
                // parse result and a timeout error.
                val parsedInTime = timeoutFlag.compareAndSet(false, true)
                if (parsedInTime) {
                    // Parsing won the race, so the pending timeout is dropped. Passing false means
                    // a running task is not interrupted.
                    pendingFuture?.cancel(false)
                }

                if (parsedInTime) {
                    if (vastInfo.documents.isEmpty()) {
                        self.adListener?.onAdLoadFailed(
                            AdError(100, "Vast Parsing Failed Error"),
                            self.coreConfigParams,
                        )
                        RemoteLogger.log(
                            self.impressionUrl,
                            "Sdk Ver: 2.2.29 Vast Parsing Failed Error " +
                                "Issue is ${vastInfo.error} ConnectionType: ${self.connectionType} " +
                                "Time is : ${System.currentTimeMillis()}" +
                                "Adm is ${self.adMarkup}",
                            self.demandPartner,
                        )
                        return
                    }
                    self.currentVast = vastInfo.documents[0]
                    self.selectedVastAd = pickVastAd(self.currentVast)

                    // An empty creative list means there is nothing to play
                    val creatives = self.currentVast?.inLine?.creatives?.creativeList
                    // A selected creative must have a linear element with media files. A creative
                    // list that exists but is empty is rejected.
                    if (creatives?.isEmpty() != true && self.selectedVastAd?.linear?.mediaFiles != null) {
                        self.populateFromBid()
                        return
                    }
                    self.adListener?.onAdLoadFailed(
                        AdError(100, "Vast Parsing Failed Error"),
                        self.coreConfigParams,
                    )
                    RemoteLogger.log(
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

                // Reached only when the watchdog already reported a timeout. The parsed document
                // is not delivered here but kept for a later load.
                self.currentVast = vastInfo.documents.firstOrNull()
                self.selectedVastAd = pickVastAd(self.currentVast)

                val creatives = self.currentVast?.inLine?.creatives?.creativeList
                if (creatives?.isEmpty() != true && self.selectedVastAd?.linear?.mediaFiles != null) {
                    self.currentVast = vastInfo.documents.firstOrNull()
                    resolvedVastDoc = self.currentVast
                } else {
                    RemoteLogger.log(
                        self.impressionUrl,
                        "Sdk Ver: 2.2.29 Vast Parsing Issue After Pub Cb Error " +
                            "Issue is ${vastInfo.error} ConnectionType: ${self.connectionType} Time is : " +
                            "${System.currentTimeMillis()} Adm is ${self.adMarkup}",
                        self.demandPartner,
                    )
                    return
                }
            } catch (ex: Throwable) {
                // Failures are reported only if the watchdog has not already reported a timeout.
                // They are logged either way.
                if (timeoutFlag.compareAndSet(false, true)) {
                    pendingFuture?.cancel(false)
                    self.adListener?.onAdLoadFailed(
                        AdError(100, "Vast parsing failed."),
                        self.coreConfigParams,
                    )
                }
                RemoteLogger.log(
                    self.impressionUrl,
                    "Sdk Ver: 2.2.29 Vast Parsing Failed Error " +
                        "Time is : ${System.currentTimeMillis()}\nAdm is \n ${self.adMarkup}\n" +
                        "Error Is: ${ex.message}",
                    self.demandPartner,
                )
                return
            }

            // Only the late, valid path gets here, because every other branch returns. The
            // response is cached together with its parsed document, so a later load can reuse it
            // without parsing again.
            try {
                self.bidResponse?.let { response ->
                    AdUtils.cachedBids.add(CachedBid(response, resolvedVastDoc))
                }
            } catch (ignored: Throwable) {}
        }

        /**
         * Picks the first creative of a parsed VAST document that has a
         * linear element.
         */
        private fun pickVastAd(document: VastDocument?): Creative? =
            document?.inLine?.creatives?.creativeList?.firstOrNull { creative -> creative.linear != null }

        /**
         * Launches [ShowFullScreenVideo] for [self] on the main thread,
         * wiring up all the playback parameters the activity needs.
         */
        @JvmStatic
        internal fun launchVideoActivity(self: CrackleRtbRewardedAd, activity: Activity) {
            try {
                val vastAdPod = self.selectedVastAd
                // With no duration given, 30 seconds is assumed for the skip-offset calculation.
                val mediaDuration = vastAdPod?.linear?.duration?.let { AdUtils.parseDuration(it) } ?: 30
                val offsetTime = AdUtils.computeOffsetTime(mediaDuration, 30, self.selectedVastAd?.linear?.skipOffset)

                val adClickUrl = self.currentVast?.clickThroughUrl() ?: ""
                val companionClickUrl = self.selectedCompanion?.iconClicks?.clickThrough ?: ""
                val verifications = self.currentVast?.verifications
                val verificationVendors = verifications?.map { v -> v.vendor } ?: emptyList()
                val verificationJsUrls =
                    verifications?.flatMap { v -> v.javaScriptResources }?.map { it.scriptUrl }
                        ?: emptyList()
                val verificationParams = verifications?.map { v -> v.parameters } ?: emptyList()

                val intent = Intent(activity, ShowFullScreenVideo::class.java)
                // Sends the launching activity's orientation so the player can match it.
                intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
                intent.putExtra("videoUrl", self.selectedMediaFile?.url ?: "")
                intent.putExtra("videoType", self.selectedMediaFile?.type ?: "")
                intent.putExtra("offsetTime", offsetTime)
                intent.putExtra("clickUrl", adClickUrl)
                intent.putExtra("iconStaticResourceUrl", self.iconResourceUrl)
                intent.putExtra("iconClickUrl", companionClickUrl)
                // putStringArrayListExtra needs an ArrayList, so each list is copied into one.
                intent.putStringArrayListExtra("vendorList", ArrayList(verificationVendors))
                intent.putStringArrayListExtra("jsResourceList", ArrayList(verificationJsUrls))
                intent.putStringArrayListExtra("paramsList", ArrayList(verificationParams))
                intent.putExtra("localVideoUrl", self.localVideoUrl)
                intent.putExtra("localIconUrl", self.localIconUrl)
                // Marks that playback will use the cached file, which is passed above as
                // localVideoUrl.
                if (self.localVideoUrl != "") {
                    self.hasLocalVideo.set(true)
                }
                // The listener and session values are set in static holders before startActivity,
                // so they are in place when the video activity starts.
                ShowFullScreenVideo.videoListener = VideoAdListener(self)
                VideoAdSession.setTrackingPayload(self.trackingPayload)
                val companion = self.selectedCompanion
                VideoAdSession.configure(
                    self.renderingParams,
                    companion?.width,
                    companion?.height,
                    companion?.xPosition,
                    companion?.yPosition,
                )
                activity.startActivity(intent)
            } catch (e: Throwable) {
                RemoteLogger.log(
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
            loaded.set(true)
            if (vastParser == null) {
                vastParser = VastParser()
            }
            // The macro values come from the field defaults declared at the end of the class. They
            // are read here, after construction has finished.
            requestParams = VastMacros().apply {
                placeholder = placeholderValue
                count = defaultCount
                firstUnsetValue = unsetValueA
                secondUnsetValue = unsetValueB
                thirdUnsetValue = unsetValueC
            }
            // Time is stored in seconds to match expirySeconds. For example, an ad loaded at 1000
            // with expirySeconds 3600 stays valid while now is below 4600.
            loadTimestamp = System.currentTimeMillis() / 1000
            // Falls back to the current value, which is 3600 unless an earlier bid changed it.
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            selectedVastAd = currentVast?.inLine?.creatives?.creativeList?.firstOrNull { it.linear != null }
            // The icon comes from the first linear creative of the document, chosen separately
            // from selectedVastAd.
            selectedCompanion = currentVast?.linearCreatives?.firstOrNull()?.linear?.icons?.firstOrNull()
            val mediaFiles = selectedVastAd?.linear?.mediaFiles?.files
            // Position of each media type in the preferred order
            val typePriority = AdDefaults.mediaTypePriority.withIndex().associate { it.value to it.index }
            // Sorts by type priority first. Among files of equal priority, those with a non-empty
            // url come first, because false sorts before true. For example, with a priority list
            // of A then B, a type-A file beats a type-B file, and an unlisted type comes last.
            selectedMediaFile = mediaFiles
                ?.sortedWith(
                    compareBy<MediaFile> { typePriority[it.type] ?: Int.MAX_VALUE } then
                        compareBy<MediaFile> { it.url.isNullOrEmpty() },
                )
                ?.firstOrNull()
            if (selectedMediaFile?.url != "") {
                val mediaType = selectedMediaFile?.type ?: ""
                if (AdDefaults.cacheableMediaTypes.contains(mediaType)) {
                    val videoUrl = selectedMediaFile?.url ?: ""
                    // Assets are cached locally only on API levels above 29. On older levels the
                    // local URLs stay empty and playback uses the remote url.
                    if (Build.VERSION.SDK_INT > 29) {
                        ThreadManager.sdkIOScope.launch {
                            cacheAdAsset(videoUrl, "video", this@CrackleRtbRewardedAd)
                        }
                    }
                }
            }
            // Uses the icon's static resource URL when it is non-empty. Otherwise it falls back to
            // the first fallback image, and then to an empty string, which skips icon caching.
            iconResourceUrl = selectedCompanion?.staticResource?.resourceUrl?.takeIf { it.isNotEmpty() }
                ?: (selectedCompanion?.iconClicks?.fallbackImages?.firstOrNull()?.imageResource?.resourceUrl ?: "")
            if (iconResourceUrl != "") {
                val iconUrl = iconResourceUrl
                if (Build.VERSION.SDK_INT > 29) {
                    ThreadManager.sdkIOScope.launch {
                        cacheAdAsset(iconUrl, "icon", this@CrackleRtbRewardedAd)
                    }
                }
            }
            // Commas are removed from each id so that the comma-joined list splits back into the
            // same ids.
            val adIdList = selectedVastAd?.adIds
                ?.joinToString(separator = ",", transform = { it.replace(",", "") }).toString()
            requestParams?.universalAdIds = adIdList
            requestParams?.assetUrl = selectedMediaFile?.url ?: ""
            // A missing, unparsable or non-positive duration becomes 30 seconds before progress
            // trackers are built.
            val mediaDuration = selectedVastAd?.linear?.duration?.let { AdUtils.parseDuration(it) }
                ?.takeIf { it > 0 }
                ?: 30
            val vastProgressTrackers =
                currentVast?.trackingEvents?.filter { it.event == TrackingEvent.PROGRESS } ?: emptyList()
            val linearProgressTrackers =
                selectedVastAd?.linear?.linearTrackingEvents?.filter { it.event == TrackingEvent.PROGRESS }
                    ?: emptyList()
            trackingMacros = AdUtils.buildProgressTrackers(vastProgressTrackers, linearProgressTrackers, mediaDuration)
            val collectedTrackingUrls = mutableListOf<String>()
            currentVast?.allCreatives?.forEach { creative ->
                creative.extensions?.trackingUrls?.forEach { url -> collectedTrackingUrls.add(url) }
            }
            trackingUrls = collectedTrackingUrls
            // This encoded form is passed to VideoAdSession when the video is shown. The raw list
            // stays in trackingUrls.
            trackingPayload = AdUtils.encodeTrackingUrls(collectedTrackingUrls)
            adListener?.onAdLoadSucceeded(
                AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams),
            )
        } catch (e: Throwable) {
            adListener?.onAdLoadFailed(
                AdErrors.videoCacheError,
                coreConfigParams,
            )
            RemoteLogger.log(
                impressionUrl,
                "Sdk Ver: 2.2.29 Video Cache Error Time is : " +
                    "${System.currentTimeMillis()} stackTrace is " +
                    "${e.stackTrace.joinToString("\n")}  and message is ${e.localizedMessage}",
                demandPartner,
            )
        }
    }

    fun showStaticAd(activity: Activity) {
        try {
            if (isAdValid()) {
                activityReference = WeakReference(activity)
                // Rendering is posted to the main thread because show may be called from any
                // thread.
                ThreadManager.runOnMainThread { createStaticAdActivity(this, activity) }
            } else {
                // Clears the load state so isReady and isAdValid turn false and the next load
                // requests a new bid.
                loaded.set(false)
                loadTimestamp = 0L
                adListener?.onAdFailedToDisplay("Ad Expired Error")
                RemoteLogger.log(
                    impressionUrl,
                    "Sdk Ver: 2.2.29 Ad Expired Error Time is : ${System.currentTimeMillis()}",
                    demandPartner,
                )
            }
        } catch (e: Throwable) {
            RemoteLogger.log(
                impressionUrl,
                "Sdk Ver: 2.2.29 FS Static Start Error Time is : " +
                    "${System.currentTimeMillis()} Trace is ${e.stackTrace.joinToString("\n")} " +
                    "and message is ${e.message}",
                demandPartner,
            )
        }
    }

    fun deleteCachedFile(assetType: String) {
        try {
            // Asset types other than video and icon are ignored.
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
            // The field is cleared even if no file was deleted, so a stale path is never handed to
            // the player.
            when (assetType) {
                "video" -> localVideoUrl = ""
                "icon" -> localIconUrl = ""
            }
        } catch (ignored: Throwable) {}
    }

    fun showVideoAd(activity: Activity) {
        try {
            if (isAdValid()) {
                activityReference = WeakReference(activity)
                // The activity is started from the main thread because show may be called from any
                // thread.
                ThreadManager.runOnMainThread { launchVideoActivity(this, activity) }
            } else {
                // Clears the load state so isReady and isAdValid turn false and the next load
                // requests a new bid.
                loaded.set(false)
                loadTimestamp = 0L
                adListener?.onAdFailedToDisplay("Ad Expired Error")
                RemoteLogger.log(
                    impressionUrl,
                    "Sdk Ver: 2.2.29 Ad Expired Error Time is : ${System.currentTimeMillis()}",
                    demandPartner,
                )
            }
        } catch (e: Throwable) {
            adListener?.onAdFailedToDisplay(e.message.orEmpty())
            RemoteLogger.log(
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
        // Integer seconds on both sides. An ad exactly expirySeconds old is already invalid.
        loaded.get() && System.currentTimeMillis() / 1000 - loadTimestamp < expirySeconds
    } catch (e: Throwable) {
        false
    }

    /**
     * Attempts to construct a static HTML interstitial renderer from the
     * stored [adMarkup] and notifies the listener of success or failure.
     */
    fun loadStaticAd() {
        try {
            fullScreenRenderer = appContext?.let {
                FullScreenStaticAd(it, adMarkup, renderingParams, showPrivacyIcon)
            }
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
            RemoteLogger.log(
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
        // Each load gets a new flag, so the watchdog from an earlier load cannot affect this one.
        val parseTimedOut = AtomicBoolean(false)
        ThreadManager.runBackgroundTask { parseVastAsync(this, parseTimedOut) }
    }

    // ── Public lifecycle methods ───────────────────────────────────────────

    @Keep
    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {
            // An ad that is still valid reports success again without making a new request.
            if (isAdValid()) {
                adListener?.onAdLoadSucceeded(
                    AdDataFullScreen(bidResponse?.price ?: 0.0, "USD", coreConfigParams),
                )
                return
            }
            // Loading needs the SDK to be initialized first. The check runs before the context or
            // any bid state is stored.
            if (!AlteNia.isInitialized.get()) {
                adListener?.onAdLoadFailed(
                    AdError(-1, "SDK is not initialized"),
                    coreConfigParams,
                )
                return
            }
            // The no-argument constructor leaves adUnitId empty, so loading such an instance fails
            // here.
            if (adUnitId.isEmpty()) {
                adListener?.onAdLoadFailed(
                    AdErrors.invalidAdUnitId,
                    coreConfigParams,
                )
                return
            }
            appContext = context
            connectionType = NetworkUtils.getConnectionType(context)
            // Keeps cached bids priced at or above the floor. A bid with no price counts as 0.0,
            // so it passes only when the floor is 0 or below.
            val candidates = AdUtils.cachedBids.filter { entry -> (entry.bidResponse?.price ?: 0.0) >= floorPrice }
            // Uses the cheapest bid that still meets the floor. For example, with cached prices
            // 1.0, 2.0 and 3.0 and a floor of 1.5, the 2.0 bid is chosen. An entry without a price
            // sorts last.
            val cachedEntry: CachedBid? = candidates.minByOrNull { it.bidResponse?.price ?: Double.MAX_VALUE }
            if (cachedEntry != null) {
                // Removed before it is used, so one cached bid serves only one ad.
                AdUtils.cachedBids.remove(cachedEntry)
                bidResponse = cachedEntry.bidResponse
                coreConfigParams = cachedEntry.bidResponse?.coreConfigParams
                renderingParams = bidResponse?.renderingParams?.toString() ?: AdDefaults.fallbackRenderingParams
                isVastAd.set(true)
                adMarkup = bidResponse?.adm ?: ""
                // Remote logging is on only when the bid's logEnabled value equals 1.
                RemoteLogger.enabled.set(bidResponse?.logEnabled?.toInt() == 1)
                demandPartner = bidResponse?.demandPartner ?: ""
                impressionUrl = AdUtils.resolveLogUrl(bidResponse?.impressionTracker ?: "")
                // The document parsed earlier is reused, so populateFromBid works without a fresh
                // parse.
                currentVast = cachedEntry.vastDocument
                showPrivacyIcon = bidResponse?.privacyIconDisplay ?: false
                populateFromBid()
            } else {
                ThreadManager.sdkIOScope.launch {
                    requestRewardedBid(context, this@CrackleRtbRewardedAd, floorPrice)
                }
            }
        } catch (e: Throwable) {
            adListener?.onAdLoadFailed(
                AdError(900, "Undefined Error"),
                coreConfigParams,
            )
            RemoteLogger.log(
                impressionUrl,
                "Sdk Ver: 2.2.29 Request Generation Error " +
                    "Time is : ${System.currentTimeMillis()} stackTrace is " +
                    "${e.stackTrace.joinToString("\n")}  and message is ${e.localizedMessage}",
                demandPartner,
            )
        }
    }

    @Keep
    fun load(context: Context, adm: String) {
        try {
            // An ad that is still valid reports success with a fixed price of 1.0 and does not
            // replace the stored markup.
            if (isAdValid()) {
                adListener?.onAdLoadSucceeded(
                    AdDataFullScreen(1.0, "USD", coreConfigParams),
                )
                return
            }
            appContext = context
            adMarkup = adm
            // Any markup containing "<VAST" takes the video path. Everything else is rendered as
            // static HTML.
            if (adm.contains("<VAST")) {
                loadVastAd()
            } else {
                // isVastAd starts out true. This is the only place it becomes false, so show must
                // pick the static path here.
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

    @Keep
    fun setListener(listener: CrackleRtbRewardedAdListener) {
        try {
            adListener = listener
        } catch (ignored: Throwable) {}
    }

    @Keep
    fun show(activity: Activity) {
        try {
            // Connection type is read again at show time. It is -1 when no context was stored by a
            // load.
            connectionType = appContext?.let { NetworkUtils.getConnectionType(it) } ?: -1
            if (isVastAd.get()) {
                showVideoAd(activity)
            } else {
                showStaticAd(activity)
            }
        } catch (e: Throwable) {
            adListener?.onAdFailedToDisplay("Unknown Error")
            RemoteLogger.log(
                impressionUrl,
                "Sdk Ver: 2.2.29 Unknown Error " +
                    "Time is : ${System.currentTimeMillis()}    ${e.message}\nAdm is \n $adMarkup\n",
                demandPartner,
            )
        }
    }

    // ── Field defaults ────────────────────────────────────────────────────

    val configKey: Preferences.Key<*> = PreferencesKeys.g("fs_config")
    val placeholderValue = "-2"
    val defaultCount = 3
    var unsetValueA = "-1"
    var unsetValueB = "-1"
    var unsetValueC = "-1"
}
