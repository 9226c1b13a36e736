/*
 * Invoking it launches a ConfigFetcher fetch, with the stored context and flags, on AdCache's
 * coroutine scope without waiting.
 */
package ad.cache

import android.content.Context
import kotlinx.coroutines.launch

internal class BackgroundLaunchAction(
    private val context: Context,
    private val enabled: Boolean,
    private val verbose: Boolean,
) : () -> Unit {
    override fun invoke() {
        AdCache.scope.launch { ConfigFetcher(enabled, verbose, context).fetch() }
    }
}
