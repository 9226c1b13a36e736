package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Receives a bid result and runs loadNextSsp again with that bid. The caller's load index, retry
 * count and error are kept, and isBidding is always true on this path.
 */
internal class RewardedLoadResultAction(
    private val context: Context,
    private val adData: AdUnitConfig,
    private val adId: String,
    private val isMuted: Boolean,
    private val price: Double,
    private val autoLoad: Boolean,
    private val onDismiss: () -> Unit,
    private val loadIndex: Int,
    private val retryCount: Int,
    private val adsError: AdsError,
    private val errorCode: Int
) : (InAppBid) -> Unit {

    override fun invoke(result: InAppBid) {
        CrackleRewardedAd.loader.loadNextSsp(
            context,
            adData,
            adId,
            isMuted,
            price,
            autoLoad,
            onDismiss,
            loadIndex,
            retryCount,
            result,
            true,
            adsError,
            errorCode
        )
    }
}
