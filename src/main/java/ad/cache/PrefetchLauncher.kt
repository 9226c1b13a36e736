/*
 * Wraps one retry as a no-argument function: each invoke launches fetchAndCacheAds for the stored
 * attempt in AdCache.scope without waiting for it.
 */
package ad.cache

import android.content.Context
import kotlinx.coroutines.launch

class PrefetchLauncher(
    private val context: Context,
    private val attempt: Int
) : () -> Unit {
    override fun invoke() {
        AdCache.scope.launch {
            FetchAndCacheAdsJob.fetchAndCacheAds(
                context,
                attempt
            )
        }
    }
}
