package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Receives a bid result and re-requests the rewarded ad with that bid as adParams. The caller's
 * load index, retry count and error are kept, and isTest is always true on this path.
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
        CrackleRewardedAd.requestAd(
            context = context,
            adUnit = adData,
            adId = adId,
            isMuted = isMuted,
            price = price,
            autoLoad = autoLoad,
            onDismiss = onDismiss,
            loadIndex = loadIndex,
            retryCount = retryCount,
            adParams = result,
            isTest = true,
            errorData = adsError,
            errorCode = errorCode
        )
    }
}
