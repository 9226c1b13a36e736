package ad.cache

import android.content.Context
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Given to a network adapter's init (SdkInitializer) and called when that init is done: the
 * adapter, under its id, joins AdCache.sspMap, the networks the loaders pick from.
 */
internal class SspInitCallback(
    context: Context,
    private val entry: Pair<String, SSP>
) : () -> Unit {
    override fun invoke() {
        AdCache.sspMap[entry.first] = entry.second
    }
}
