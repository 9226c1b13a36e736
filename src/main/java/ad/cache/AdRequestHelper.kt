/*
 * Picks which SSP names may serve an ad request from two readings of the process, each graded
 * against three thresholds in AdCache.config. The first is free heap as a percentage of max heap,
 * and the second is active threads as a percentage of max heap in MiB. A "4" in either reading
 * gives an empty list, and a "2" gives config.ak items, or an empty list for four formats. A "1"
 * gives config.aj items. getAdId runs AdIdFetcher on the IO dispatcher.
 */
package ad.cache

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.core_sdk.core.AdFormat

suspend fun Context.getAdId(): String = withContext(Dispatchers.IO) {
    return@withContext AdIdFetcher(this@getAdId).invoke(this)
}

/** The SSP-list helper as the engine calls it: AdRequestHelper.getSspList(context, format). */
object AdRequestHelper {
    fun getSspList(context: Context, crackleAdFormat: AdFormat) = context.getSspList(crackleAdFormat)
}

// Status "5" means the thresholds are not configured, "3" that measuring failed
fun Context.getSspList(crackleAdFormat: AdFormat): Pair<List<String>, List<String>> {
    val memoryStatus = try {
        if (AdCache.config.ad == 0 && AdCache.config.ae == 0 && AdCache.config.af == 0) "5"
        else {
            val maxMemory = Runtime.getRuntime().maxMemory()
            val remaining = maxMemory - (Runtime.getRuntime()
                .totalMemory() - Runtime.getRuntime().freeMemory())
            // Example: a 512 MiB max heap with 128 MiB in use leaves 384 MiB, so percent is 75.
            val percent = 100 * remaining.toDouble() / maxMemory
            // Checks run from the highest threshold down. With ad=30, ae=20 and af=10, a reading
            // of 25 gives "1" and 5 gives "4". A reading exactly equal to ad gives "".
            if (percent > AdCache.config.ad) "0"
            else if (percent < AdCache.config.af) "4"
            else if (percent < AdCache.config.ae) "2"
            else if (percent < AdCache.config.ad) "1"
            else ""
        }
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "GET_MEMORY_EXCEPTION")
        "3"
    }

    val activeThreadsStatus = try {
        if (AdCache.config.ag == 0 && AdCache.config.ah == 0 && AdCache.config.ai == 0) "5"
        else {
            val maxHeap = Runtime.getRuntime().maxMemory() / (1024.0 * 1024)
            // Example: 40 threads with a 256 MiB max heap give 100*40/256 = 15.625, a Double.
            val threadPercent = 100 * Thread.activeCount() / maxHeap
            if (threadPercent < AdCache.config.ag) "0"
            else if (threadPercent > AdCache.config.ai) "4"
            else if (threadPercent > AdCache.config.ah) "2"
            else if (threadPercent > AdCache.config.ag) "1"
            else ""
        }
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "GET_THREAD_COUNT_EXCEPTION")
        "3"
    }

    val statusList = listOf(memoryStatus, activeThreadsStatus)
    try {
        if (statusList.contains("4")) {
            return Pair(statusList, emptyList())
        } else if (statusList.contains("2")) {
            if (crackleAdFormat is AdFormat.I || crackleAdFormat == AdFormat.R || crackleAdFormat == AdFormat.AO || crackleAdFormat == AdFormat.RI) {
                return Pair(statusList, emptyList())
            }
            return Pair(statusList, AdCache.config.ak.items)
        } else if (statusList.contains("1")) {
            return Pair(statusList, AdCache.config.aj.items)
        }
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "GET_SSP_LIST_WITH_MEMORY_EXCEPTION")
    }
    // Reached when the only statuses are "0", "", "3" or "5", or when choosing a list throws:
    // every registered SSP may load.
    return Pair(statusList, AdCache.sspMap.keys.toList())
}
