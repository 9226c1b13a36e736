/*
 * Caps requests per SSP over a sliding time window. recordSspLoad appends the current time to a
 * queue keyed by the ad unit's b field and the SSP name joined with "-". isFrequencyCapped purges
 * timestamps older than the window and compares the remaining count with the cap.
 */
package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import tech.jalvalor.core_sdk.core.AdUnitConfig

internal object SspFrequencyCap {

    private val queueMap = ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>()

    fun isFrequencyCapped(adUnitInfo: AdUnitConfig, sspName: String): Boolean {
        return try {
            val adFrequencyCap =
                adUnitInfo.q.items.firstOrNull {
                    it.a == sspName
                }
            adFrequencyCap?.let { cap ->
                if (cap.frequencyCap == 0) return true
                val key = adUnitInfo.b + "-" + sspName
                val queue = queueMap[key]
                queue?.let {
                    //purge out of date requests
                    val exclusiveTime: Long = System.currentTimeMillis() - (cap.frequencyWindowSeconds * 1000L)
                    queue.removeAll(LessThanLongPredicate(exclusiveTime))
                    return (queue.size >= cap.frequencyCap)
                }
            }
            false
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "SSP_IS_FREQ_CAP_EXCEPTION")
            // Any failure answers true, the same as being capped.
            return true
        }
    }

    fun recordSspLoad(adUnitInfo: AdUnitConfig, sspName: String) {
        try {
            adUnitInfo.q?.let {
                if (it.items.isEmpty()) return@let
                val sspConfig =
                    it.items.firstOrNull { c -> c.a == sspName && c.frequencyCap >= 0 && c.frequencyWindowSeconds >= 0 }
                sspConfig?.let {
                    val key = adUnitInfo.b + "-" + sspName
                    val queue = queueMap.computeIfAbsent(key) {
                        ConcurrentLinkedQueue()
                    }
                    queue.add(System.currentTimeMillis())
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "SSP_UPDATE_LOAD_FREQ_CAP_EXCEPTION")
        }
    }
}
