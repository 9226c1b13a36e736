/*
 * Supplies the device advertising ID as a suspend function of a coroutine scope, which it ignores;
 * any exception from the lookup yields an empty string.
 */
package ad.cache

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope

class AdIdFetcher(private val context: Context) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(p1: CoroutineScope): String {
        return try {
            val rerollMetrics = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // Limited ad tracking, or a null ID, also yields an empty string.
            if (rerollMetrics.isLimitAdTrackingEnabled) {
                ""
            } else {
                rerollMetrics.id ?: ""
            }
        } catch (e: Throwable) {
            ""
        }
    }
}
