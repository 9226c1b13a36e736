package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * On a load error, all stored state is handed to tryLoadAdUnit. The received error itself is not
 * forwarded, and the stored errorCode is passed in the adIndex position.
 */
internal class AdLoadFailureAction(
    private val context: Context,
    private val ssps: List<SSPData?>,
    private val adData: AdUnitConfig,
    private val adId: String,
    private val isTest: Boolean,
    private val price: Double,
    private val isBidding: Boolean,
    private val onDismiss: () -> Unit,
    private val loadIndex: Int,
    private val retryCount: Int,
    private val errorCode: Int,
    private val adParams: InAppBid,
    private val useBidding: Boolean,
    private val bidId: String,
    private val attempt: Int,
    private val loaderListener: ErrorLog2
) : (AdsError) -> Unit {

    override fun invoke(error: AdsError) {
        CrackleAdLoader.tryLoadAdUnit(
            context = context,
            ssps = ssps,
            adData = adData,
            adId = adId,
            isTest = isTest,
            price = price,
            isBidding = isBidding,
            onDismiss = onDismiss,
            loadIndex = loadIndex,
            retryCount = retryCount,
            adIndex = errorCode,
            adParams = adParams,
            useBidding = useBidding,
            bidId = bidId,
            attempt = attempt,
            loaderListener = loaderListener
        )
    }
}
