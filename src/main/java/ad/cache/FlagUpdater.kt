/*
 * Callback that, when config.ao is nonzero, sets the shared flag to whether b is nonzero; ad is
 * ignored.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.AdUnitConfig
import kotlin.jvm.internal.Ref

class FlagUpdater(
    private val config: AdUnitConfig,
    private val flag: Ref.BooleanRef
) : (Int, CacheAd?) -> Unit {
    override fun invoke(b: Int, ad: CacheAd?) {
        if (config.ao != 0) {
            flag.element = b != 0
        }
    }
}
