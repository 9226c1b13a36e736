package ad.cache

import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * The answer of one SSP to SSP.getBid. A ready bid is already in BidRequester.bidQueue (the SSP
 * put it there through CrackleMediationManager.addBid); either way the SSP's slot of the round is
 * finished, and the last one reports the best queued bid or the error.
 */
internal class BidCallback(
    private val sspCalls: Ref.IntRef,
    private val success: (InAppBid) -> Unit,
    private val failure: (AdsError) -> Unit,
    private val adUnitInfo: AdUnitConfig,
    private val inAppSspFloorPriceList: List<AdSource>
) : AdLoadCallback {

    override fun onAdReady() {
        BidRequester.finishBidRound(
            sspCalls, success, failure, adUnitInfo, inAppSspFloorPriceList, CrackleAdErrors.noFill
        )
    }

    override fun onAdError(adsError: AdsError) {
        BidRequester.finishBidRound(sspCalls, success, failure, adUnitInfo, inAppSspFloorPriceList, adsError)
    }
}
