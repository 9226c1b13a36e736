package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdUnitConfig

/**
 * (AdsError) -> Unit — when a load fails, checks whether to schedule a retry.
 */
class InterstitialLoadFailure(
    private val context: Context,
    private val request: AdUnitConfig,
    private val adUnitId: String,
    private val loaded: Boolean,
    private val startTime: Double,
    private val notifyOnLoad: Boolean,
    private val callback: () -> Unit,
    private val width: Int,
    private val height: Int,
) : (AdsError) -> Unit {
    override fun invoke(p1: AdsError) {
        // The error p1 is not inspected. Whether to go on is decided by onNativeSspDone from
        // the captured arguments alone.
        AdLoadHelper.onNativeSspDone(
            context, request, adUnitId, loaded, startTime,
            notifyOnLoad, callback, width, height
        )
    }
}
