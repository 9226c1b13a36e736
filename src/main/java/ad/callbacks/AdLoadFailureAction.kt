/*
 * Turns a load-error callback into a call to AdLoadHelper.onUnifiedSspDone. This routes the
 * failure into the same completion step that the banner listener uses. All state comes from the
 * constructor, so building the action fixes every argument in advance.
 */
package ad.callbacks

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * On a load error, all stored state is handed to AdLoadHelper.onUnifiedSspDone. The received
 * error itself is not forwarded, and the stored errorCode is passed in the totalSspCount position.
 */
internal class AdLoadFailureAction(
    private val context: Context,
    private val ssps: List<AdFormat>,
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
    private val loaderListener: ErrorLog2?
) : (AdsError) -> Unit {

    /**
     * All sixteen captured values are passed on each call, so invoking the action twice repeats
     * the same call with the same arguments.
     */
    override fun invoke(error: AdsError) {
        // Named arguments bind each captured value to its parameter by name, so reordering the
        // constructor does not change what reaches each parameter.
        AdLoadHelper.onUnifiedSspDone(
            context = context,
            adFormat = ssps,
            adUnitInfo = adData,
            adRequestId = adId,
            isTestAd = isTest,
            floorPrice = price,
            notifyOnComplete = isBidding,
            onAdLoadCompleted = onDismiss,
            sspIndex = loadIndex,
            sspCount = retryCount,
            totalSspCount = errorCode,
            crackleInAppBid = adParams,
            isBidCompleted = useBidding,
            sspSequence = bidId,
            retryCount = attempt,
            inHouseAd = loaderListener
        )
    }
}
