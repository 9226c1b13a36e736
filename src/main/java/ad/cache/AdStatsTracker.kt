/*
 * Keeps in-memory ad statistics. Each record function drops calls with an empty ad unit id or SSP
 * name where it checks for one, then hands a save routine to MainThreadRunner.runUserDataTask.
 * Each save routine changes statsData or inHouseStats in place, inside a try that reports any
 * Throwable to ErrorReporter under its own tag. statsData is keyed by the UTC day from
 * AdCache.getTodayUtc, then by ad unit id, then by SSP name. Only the request, SSP-request and
 * launch-time saves create missing nodes, so impression, revenue, loaded and load-time events for
 * nodes not yet created that day are dropped.
 */
package ad.cache

import android.content.Context
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.FailureCallback
import tech.jalvalor.core_sdk.core.InHouseStat
import tech.jalvalor.core_sdk.core.InHouseStatsRoot
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.NamedPayload
import tech.jalvalor.core_sdk.core.SspStats
import tech.jalvalor.core_sdk.core.TimedPayload
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

internal object AdStatsTracker {

    /**
     * Volatile makes a swap of the whole payload visible across threads; the save routines change
     * its lists and counters in place rather than replacing it.
     */
    @Volatile internal var statsData: TimedPayload = TimedPayload()
    @Volatile var inHouseStats: InHouseStatsRoot = InHouseStatsRoot()
    /**
     * Start time in epoch milliseconds for launch timing; saveLaunchTimeData subtracts it from the
     * current time, and nothing in this object writes it.
     */
    val launchClock = AtomicLong(0L)
    /**
     * Ad unit ids whose launch time has already been added to loadTimes; nothing here removes
     * entries, so each unit contributes at most once while this object lives.
     */
    val launchedAdUnits = CopyOnWriteArrayList<String>()

    /**
     * Returns the live payload itself, not a copy, so callers see later in-place updates.
     */
    fun getStatsData(): TimedPayload = statsData

    fun recordRequest(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        MainThreadRunner.runUserDataTask { saveRequestData(adUnitId) }
    }

    /**
     * Has no empty-id guard; the in-house branch still runs, and the statsData part updates only
     * if a node with that id already exists.
     */
    fun recordImpression(adUnitId: String, model: ErrorLog2?, context: Context, sspName: String) {
        MainThreadRunner.runUserDataTask { saveImpressionData(sspName, model, context, adUnitId) }
    }

    fun recordRevenue(adjustedCpm: Double, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty()) return
        MainThreadRunner.runUserDataTask { saveRevenueData(adjustedCpm, adUnitId, sspName) }
    }

    fun recordSspRequest(adUnitId: String, sspName: String, isInHouse: Boolean) {
        if (adUnitId.isEmpty() || sspName.isEmpty()) return
        MainThreadRunner.runUserDataTask { saveSspRequestData(adUnitId, sspName, isInHouse) }
    }

    fun recordLoaded(startTime: Long, isInHouse: Boolean, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty() || sspName.isEmpty()) return
        MainThreadRunner.runUserDataTask { saveLoadedData(startTime, isInHouse, adUnitId, sspName) }
    }

    fun recordLoadTime(loadTime: Long, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty()) return
        MainThreadRunner.runUserDataTask { saveLoadTimeData(loadTime, adUnitId, sspName) }
    }

    fun recordLaunchTime(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        MainThreadRunner.runUserDataTask { saveLaunchTimeData(adUnitId) }
    }

    fun recordInHouseClick(context: Context, sspName: String, adInfo: ErrorLog2?) {
        // "13" is the in-house SSP
        if (sspName == "13" && adInfo != null) {
            MainThreadRunner.runUserDataTask { saveClickData(adInfo, context) }
        }
    }

     /**
      * Counts a click only when AdCache.timing.lastClickTime is more than an hour (3,600,000 ms)
      * old; a last click 30 minutes ago skips the whole block. The InHouseStat for the unit is
      * created on first use, then a NetworkMonitor is built with a BackgroundLaunchAction.
      */
     private fun saveClickData(adInfo: ErrorLog2, context: Context) {
        try {
            val now = System.currentTimeMillis()
            if (AdCache.timing.lastClickTime < now - 60 * 60 * 1000L) {
                val stat = inHouseStats.ads.items.firstOrNull { it.adId == adInfo.adUnitId }
                    ?: InHouseStat(adInfo.adUnitId).also { inHouseStats.ads.items.add(it) }
                stat.clicks += 1

                if (AdCache.timing.lastClickTime < System.currentTimeMillis() - 60 * 60 * 1000L) {
                    NetworkMonitor(context, BackgroundLaunchAction(context, false, true))
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "SET_CLICK_DATA_EXCEPTION")
        }
    }

     /**
      * Builds the day and ad unit nodes; a request recorded earlier on the same UTC day is what
      * lets later impression, revenue and loaded events for that unit land.
      */
     private fun saveRequestData(adUnitId: String) {
        try {
            val today = AdCache.getTodayUtc()
            var dateData = statsData.meta.items.firstOrNull { it.name == today }
            if (dateData == null) {
                dateData = NamedPayload(today)
                statsData.meta.items.add(dateData)
            }
            var adInfo = dateData.options.items.firstOrNull { it.adUnitId == adUnitId }
            if (adInfo == null) {
                adInfo = FailureCallback(adUnitId)
                dateData.options.items.add(adInfo)
            }
            adInfo.counts.requests++
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "SET_REQUEST_DATA_EXCEPTION")
        }
    }

     /**
      * Two independent parts: the in-house branch updates inHouseStats and frequency capping, and
      * its failure does not stop the statsData part below.
      */
     private fun saveImpressionData(sspName: String, adInfo: ErrorLog2?, context: Context, adUnitId: String) {
        if (sspName == "13" && adInfo != null) {
            try {
                val stat = inHouseStats.ads.items.firstOrNull { it.adId == adInfo.adUnitId }
                    ?: InHouseStat(adInfo.adUnitId).also { inHouseStats.ads.items.add(it) }
                stat.impressions += 1

                // Passes adInfo.g together with the unit id to FrequencyCapManager.recordRequest
                // on each in-house impression.
                FrequencyCapManager.recordRequest(adInfo.g, adInfo.adUnitId)

                if (AdCache.timing.lastClickTime < System.currentTimeMillis() - 60 * 60 * 1000L) {
                    NetworkMonitor(context, BackgroundLaunchAction(context, false, true))
                }
            } catch (t: Throwable) {
                ErrorReporter.reportError(t.stackTraceToString(), "SET_IN_HOUSE_STATS_EXCEPTION")
            }
        }

        try {
            val today = AdCache.getTodayUtc()
            // A missing node ends the update early, but counts already bumped stay, so a unit with
            // no matching SSP node still gains its two unit-level impression counts.
            val dateData = statsData.meta.items.firstOrNull { it.name == today } ?: return
            val adData = dateData.options.items.firstOrNull { it.adUnitId == adUnitId } ?: return
            adData.counts.impressions++
            adData.launchCounts.impressions++
            val sspStats = adData.sspStats.items.firstOrNull { it.name == sspName } ?: return
            sspStats.requests.impressions++
            sspStats.counts.impressions++
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "SET_IMPRESSION_DATA_EXCEPTION")
        }
    }

     /**
      * Adds the adjusted CPM to the unit total and, if the SSP node exists, to the SSP total; two
      * calls with 1.5 and 0.5 give revenue 2.0 and revenueCount 2.
      */
     private fun saveRevenueData(adjustedCpm: Double, adUnitId: String, sspName: String) {
        try {
            val today = AdCache.getTodayUtc()
            val dateData = statsData.meta.items.firstOrNull { it.name == today } ?: return
            val adInfo = dateData.options.items.firstOrNull { it.adUnitId == adUnitId } ?: return
            adInfo.revenue += adjustedCpm
            adInfo.revenueCount++
            val sspStats = adInfo.sspStats.items.firstOrNull { it.name == sspName } ?: return
            sspStats.revenue += adjustedCpm
            sspStats.revenueCount++
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "SET_REVENUE_DATA_EXCEPTION")
        }
    }

     /**
      * The only save routine that creates SspStats nodes. requests.requests counts every call
      * while counts.requests counts only in-house ones, so three calls with one in-house give 3
      * and 1.
      */
     private fun saveSspRequestData(adUnitId: String, sspName: String, isInHouse: Boolean) {
        try {
            val today = AdCache.getTodayUtc()
            var dateData = statsData.meta.items.firstOrNull { it.name == today }
            if (dateData == null) {
                dateData = NamedPayload(today)
                statsData.meta.items.add(dateData)
            }
            var adData = dateData.options.items.firstOrNull { it.adUnitId == adUnitId }
            if (adData == null) {
                adData = FailureCallback(adUnitId)
                dateData.options.items.add(adData)
            }
            var stat = adData.sspStats.items.firstOrNull { it.name == sspName }
            if (stat == null) {
                stat = SspStats(sspName)
                adData.sspStats.items.add(stat)
            }
            stat.requests.requests++
            if (isInHouse) stat.counts.requests++
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "SET_SSP_REQUEST_DATA_EXCEPTION")
        }
    }

     /**
      * loadTime is the gap since launchClock; launchClock 10,000 and now 12,500 give 2,500. Only
      * the first call for an ad unit id adds to loadTimes, while launchCounts.requests grows on
      * every call.
      */
     private fun saveLaunchTimeData(adUnitId: String) {
        try {
            val today = AdCache.getTodayUtc()
            val now = System.currentTimeMillis()
            val loadTime = now - launchClock.get()

            var dateData = statsData.meta.items.firstOrNull { it.name == today }
            if (dateData == null) {
                dateData = NamedPayload(today)
                statsData.meta.items.add(dateData)
            }
            var adData = dateData.options.items.firstOrNull { it.adUnitId == adUnitId }
            if (adData == null) {
                adData = FailureCallback(adUnitId)
                dateData.options.items.add(adData)
            }

            if (!launchedAdUnits.contains(adUnitId)) {
                launchedAdUnits.add(adUnitId)
                adData.loadTimes.total += loadTime
                adData.loadTimes.count += 1
                adData.loadTimes.max = max(adData.loadTimes.max, loadTime)
                adData.loadTimes.min = min(adData.loadTimes.min, loadTime)
            }
            adData.launchCounts.requests++
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "SET_LAUNCH_TIME_DATA_EXCEPTION")
        }
    }

     /**
      * The flag that recordLoaded passes as isInHouse arrives here as isLaunched and gates
      * launchCounts.loaded and the SSP counts.loaded.
      */
     private fun saveLoadedData(startTime: Long, isLaunched: Boolean, adUnitId: String, sspName: String) {
        try {
            val now = System.currentTimeMillis()
            // Elapsed milliseconds since startTime, added into the SSP loadTimes total, count, max
            // and min.
            val lt = now - startTime

            val today = AdCache.getTodayUtc()
            val dateData = statsData.meta.items.firstOrNull { it.name == today } ?: return
            val adData = dateData.options.items.firstOrNull { it.adUnitId == adUnitId } ?: return

            adData.counts.loaded++
            if (isLaunched) adData.launchCounts.loaded++

            val sspStats = adData.sspStats.items.firstOrNull { it.name == sspName } ?: return
            sspStats.requests.loaded++
            if (isLaunched) sspStats.counts.loaded++
            val lts = sspStats.loadTimes
            lts.total += lt; lts.count += 1; lts.max = max(lts.max, lt); lts.min = min(lts.min, lt)
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "SET_LOADED_DATA_EXCEPTION")
        }
    }

     /**
      * loadTime is treated as a start timestamp, not a duration: with loadTime 1,000 and now
      * 1,750, the elapsed 750 ms goes into loadTimeStats, which is separate from the loadTimes
      * that saveLoadedData fills.
      */
     private fun saveLoadTimeData(loadTime: Long, adUnitId: String, sspName: String) {
        try {
            val elapsed = System.currentTimeMillis() - loadTime
            val today = AdCache.getTodayUtc()
            val dateData = statsData.meta.items.firstOrNull { it.name == today } ?: return
            val adData = dateData.options.items.firstOrNull { it.adUnitId == adUnitId } ?: return
            val sspStats = adData.sspStats.items.firstOrNull { it.name == sspName } ?: return
            val lt = sspStats.loadTimeStats
            lt.total += elapsed; lt.count += 1; lt.max = max(lt.max, elapsed); lt.min = min(lt.min, elapsed)
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "SET_FAILED_TO_LOAD_DATA_EXCEPTION")
        }
    }
}
