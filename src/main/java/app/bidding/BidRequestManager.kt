/*
 * Builds bid requests and reports errors, reading device data from DeviceInfoCollector and
 * throttle state from Utils. fetchBid sends each call through gates for its ad type: a skip
 * countdown, a time threshold and a per-minute cap. Only a call that passes them builds a
 * BidRequest and hands it to BidApiService. A rejected gate or any exception gives DataState(null,
 * ""). Errors go through addErrorLog, which queues them in a synchronized list and starts a
 * single-flight flush on the SDK IO scope. fetchBid reads DeviceInfoCollector.device, so the
 * background step of DeviceInfoCollector.init must finish first.
 */
package app.bidding

import ads.util.TrackingHelper as Utils
import android.content.Context
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import network.BidApiService
import network.ConnectivityChecker
import tech.jalvalor.altenia.AdSize
import tech.jalvalor.altenia.AlteNia
import tech.jalvalor.altenia.core.data.network.model.request.Banner
import tech.jalvalor.altenia.core.data.network.model.request.BannerFormat
import tech.jalvalor.altenia.core.data.network.model.request.BidRequest
import tech.jalvalor.altenia.core.data.network.model.request.ErrorLog
import tech.jalvalor.altenia.core.data.network.model.request.Impression
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.network.DataState
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * Shared, process-wide bid state. Every counter and timestamp used by the gates in
 * fetchBid lives in Utils, so throttling spans all callers.
 */
internal object BidRequestManager {

    /**
     * Only addErrorLog checks this; while it is false, new errors are dropped instead of queued.
     */
    val enabled = AtomicBoolean(true)

    /**
     * Queue of unsent error logs, appended under its own lock and trimmed from the front after a
     * flush succeeds.
     */
    val errorLogList = Collections.synchronizedList(ArrayList<ErrorLog>())

    /**
     * Lets at most one flush coroutine send logs at a time; a launch that loses the compareAndSet
     * exits and leaves its entry for the running or a later flush.
     */
    private val errorLogFlushing = AtomicBoolean(false)

    /**
     * Fire-and-forget GET on the IO scope; a null or empty url is ignored, and a failure is logged
     * with the url as the tag.
     */
    fun pingUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        ThreadManager.sdkIOScope.launch {
            runCatching {
                ApiClient.request(url, "GET")
            }.onFailure {
                addErrorLog(url, it.toString(), "PING_URL_EXCEPTION")
            }
        }
    }

    /**
     * Each call queues one entry tagged with Utils.cachedConfigA, which DeviceInfoCollector.init
     * sets to the package name, then tries to flush the whole queue.
     */
    fun addErrorLog(logTag: String, errorMessage: String, demandPartner: String) {
        if (!enabled.get()) return
        synchronized(errorLogList) {
            errorLogList.add(ErrorLog(logTag, Utils.cachedConfigA, errorMessage, demandPartner))
        }
        ThreadManager.sdkIOScope.launch {
            if (!errorLogFlushing.compareAndSet(false, true)) return@launch
            runCatching {
                // The snapshot keeps entries that arrive during the network call: after success
                // only the first copy-size items are removed. For example, 3 sent while 2 more
                // arrive leaves those 2 queued. This holds because removal happens only here and
                // the flag rules out a second flush.
                val errorLogListCopy = errorLogList.toList()
                // Entries are removed only when the response has non-null data; on null data or an
                // exception they stay for the next flush.
                BidApiService.sendErrorLogs(errorLogListCopy).data?.let {
                    synchronized(errorLogList) {
                        errorLogList.subList(0, errorLogListCopy.size).clear()
                    }
                }
            }
            // Reset outside runCatching, so a failed send does not block later flushes.
            errorLogFlushing.set(false)
        }
    }

    /**
     * Returns the server response for one impression, or DataState(null, "") when a gate refuses
     * it or anything throws. Exceptions are logged under impressionId.
     */
    suspend fun fetchBid(
        context: Context,
        impressionId: String,
        bidFloor: Double,
        adType: Int,
        adSizes: ArrayList<AdSize>?,
        testNet: Boolean
    ): DataState<String> {
        return runCatching<DataState<String>> {
            // Unless the debug flag is on, a device whose ifa equals this fixed string gets no
            // request.
            if (!Utils.debugEnabled.get() && DeviceInfoCollector.device.ifa == ("00000000-0000-0000-0000-000000000000")) {
                return@runCatching DataState(null, "")
            }

            // Refreshed on each call, so the request carries the current network type rather than
            // the one seen at init.
            DeviceInfoCollector.device.connectionType = ConnectivityChecker.connectionType(context)

            // When the cache-warmed flag is set, the counters of the matching type go into
            // deviceExtensions; otherwise extensions are detached from device.
            if (Utils.assetCacheWarmed.get()) {
                val deviceExtensions = DeviceInfoCollector.deviceExtensions
                // adType is 1-based here. 0 throws, which turns into a logged error
                // and an empty result; 1..3 pick a counter pair, and anything higher gives (0, 0).
                val adTypeIndex = if (adType == 0) throw NullPointerException() else adType - 1
                val counts = when (adTypeIndex) {
                    0 -> {
                        val impressionDepth = Utils.bannerImpressionCount.get()
                        val adCTR = Utils.bannerClickCount.get()
                        Pair(impressionDepth, adCTR)
                    }

                    1 -> {
                        val impressionDepth = Utils.interstitialImpressionCount.get()
                        val adCTR = Utils.interstitialClickCount.get()
                        Pair(impressionDepth, adCTR)
                    }

                    2 -> {
                        val impressionDepth = Utils.rewardedImpressionCount.get()
                        val adCTR = Utils.rewardedClickCount.get()
                        Pair(impressionDepth, adCTR)
                    }

                    else -> Pair(0, 0)
                }

                // Example: 40 banner impressions and 2 clicks give impressionDepth 40 and adCTR 2
                // / 40 = 0.05. With zero impressions, adCTR keeps its previous value.
                val impressionDepth = counts.first
                deviceExtensions?.impressionDepth = impressionDepth

                if (impressionDepth != 0 && deviceExtensions != null) {
                    deviceExtensions.adCTR = counts.second / impressionDepth.toFloat()
                }

            } else
                DeviceInfoCollector.device.deviceExtensions = null

            val currentTime = System.currentTimeMillis()

            var f = false

            // Types 1, 2 and 3 each pass the same three gates with their own Utils fields. Types
            // outside 1..3 skip all gates, and f stays false.
            if (adType == 1) {
                if (Utils.videoDurationSetting.get() > 0) {
                    // Each call while the counter is positive uses one skip. With 2, the next two
                    // calls return empty and the third goes on to the time check.
                    Utils.videoDurationSetting.decrementAndGet()
                    return@runCatching DataState(null, "")
                }

                // bitrateSetting is compared with the clock as a millisecond timestamp; until the
                // clock passes it, every call returns empty.
                if (currentTime > Utils.bitrateSetting.get()) {
                    if (Utils.skipOffsetPercent.get() > 0) {
                        // With a cap of 3, the first call after the window ends resets the count
                        // to 1 and opens a 60000 ms window. Calls 2 and 3 pass; later calls in
                        // that window return empty. A cap of 0 or less turns the limit off.
                        Utils.errorCountA.incrementAndGet()
                        if (currentTime > Utils.timeoutA.get()) {
                            Utils.errorCountA.set(1)
                            Utils.timeoutA.set(currentTime + 60000)
                        } else {
                            if (Utils.errorCountA.get() > Utils.skipOffsetPercent.get()) {
                                return@runCatching DataState(null, "")
                            }
                        }
                    }
                    // f is true once the timing config of this type has expired and is sent as
                    // the request's last field.
                    f = Utils.settingsExpiry.get() < currentTime
                } else {
                    return@runCatching DataState(null, "")
                }
            }

            // Same gates as type 1, using the Alt fields and errorCountB/timeoutB.
            if (adType == 2) {
                if (Utils.videoDurationSettingAlt.get() > 0) {
                    Utils.videoDurationSettingAlt.decrementAndGet()
                    return@runCatching DataState(null, "")
                }
                if (currentTime > Utils.bitrateSettingAlt.get()) {
                    if (Utils.skipOffsetPercentAlt.get() > 0) {
                        Utils.errorCountB.incrementAndGet()
                        if (currentTime > Utils.timeoutB.get()) {
                            Utils.errorCountB.set(1)
                            Utils.timeoutB.set(currentTime + 60000)
                        } else {
                            if (Utils.errorCountB.get() > Utils.skipOffsetPercentAlt.get()) {
                                return@runCatching DataState(null, "")
                            }
                        }
                    }
                    f = Utils.settingsExpiryAlt.get() < currentTime
                } else {
                    return@runCatching DataState(null, "")
                }
            }

            // Same gates for type 3, using videoSizeSetting, bufferSetting, the Default fields and
            // errorCountC/timeoutC.
            if (adType == 3) {
                if (Utils.videoSizeSetting.get() > 0) {
                    Utils.videoSizeSetting.decrementAndGet()
                    return@runCatching DataState(null, "")
                }
                if (currentTime > Utils.bufferSetting.get()) {
                    if (Utils.skipOffsetPercentDefault.get() > 0) {
                        Utils.errorCountC.incrementAndGet()
                        if (currentTime > Utils.timeoutC.get()) {
                            Utils.errorCountC.set(1)
                            Utils.timeoutC.set(currentTime + 60000)
                        } else {
                            if (Utils.errorCountC.get() > Utils.skipOffsetPercentDefault.get()) {
                                return@runCatching DataState(null, "")
                            }
                        }
                    }
                    f = Utils.settingsExpiryDefault.get() < currentTime
                } else {
                    return@runCatching DataState(null, "")
                }
            }

            // This return leaves fetchBid directly, since runCatching is inline. An exception
            // thrown while building or sending the request still reaches onFailure. Impression ids
            // come from one global counter shared by all ad types, so the first is "1".
            return BidApiService.requestBid(
                adType,
                BidRequest(
                    DeviceInfoCollector.device,
                    DeviceInfoCollector.user,
                    DeviceInfoCollector.app,
                    Impression(
                        id = Utils.impressionCount.addAndGet(1).toString(),
                        banner = adSizes?.let {
                            // The first AdSize supplies the main width and height, and every size
                            // is listed in format. An empty list throws and ends as a logged empty
                            // result; a null list sends no banner.
                            Banner(
                                w = it[0].width,
                                h = it[0].height,
                                format = it.map { item ->
                                    BannerFormat(
                                        w = item.width,
                                        h = item.height
                                    )
                                }
                            )
                        },
                        tagId = impressionId,
                        bidFloor = bidFloor,
                        sdkVersion = "2.2.29"
                    ),
                    DeviceInfoCollector.regulation,
                    AlteNia.bidRequestFlag.get(),
                    "1.5.2",
                    testNet,
                    f
                )
            )
        }.onFailure {
            // Every exception lands here and becomes the empty result, including the one thrown
            // for adType 0 and reading device before init has set it.
            addErrorLog(impressionId, it.toString(), "GENERATING_BID_REQUEST_EXCEPTION")
        }.getOrDefault(DataState(null, ""))
    }

}
