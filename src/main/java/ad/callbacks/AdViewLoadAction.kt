package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * () -> Unit — loads ads for the given ad views and config, using a timestamp
 * as the request id, an empty bid and the internal error as the pending error.
 */
class AdViewLoadAction(
    private val context: Context,
    private val adViews: List<AdFormat>,
    private val request: AdUnitConfig,
    private val autoReload: Boolean,
    private val x: Double,
    private val onLoaded: () -> Unit,
    private val onRevM: Int,
) : () -> Unit {
    override fun invoke() {
        // Every run gets a new AtomicBoolean(false), so runs share no flag state. The empty bid,
        // zeros and internal error are fixed, and the request id is a millisecond timestamp.
        CrackleAdView.m.c(
            context, adViews, request, System.currentTimeMillis().toString(),
            autoReload, x, false, AtomicBoolean(false), DefaultUnitAction,
            onLoaded, 0, 0, InAppBid(), false,
            CrackleAdErrors.internalError, onRevM
        )
    }
}
