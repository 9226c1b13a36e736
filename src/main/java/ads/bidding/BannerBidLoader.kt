/*
 * Requests a banner bid with ad type code 1 through BidRequestManager, decodes the JSON payload as
 * a list of bids and configures the banner view from the first one. The view's response is reset
 * to an empty DataState before the fetch and then replaced with the result. The first bid's markup
 * decides whether the view renders as a banner or as VAST, after which the callback receives the
 * bid. A missing payload or missing markup is reported to the listener as NO_BID, and any thrown
 * error as INTERNAL_ERROR.
 */
package ads.bidding

import app.bidding.BidRequestManager
import kotlinx.serialization.builtins.ListSerializer
import network.BidApiService
import tech.jalvalor.altenia.ads.CrackleRtbBannerView
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse
import tech.jalvalor.altenia.network.DataState
import ads.util.AdErrorCode
import ads.util.TrackingHelper

class BannerBidLoader(
    private val view: CrackleRtbBannerView,
    private val callback: (BidResponse) -> Unit
) {

    suspend fun load() {
        try {
            view.response = DataState()
            val result = BidRequestManager.fetchBid(
                view.context, view.adUnit, view.floorPrice,
                1, view.adSizes, view.requireConfigParams
            )
            view.response = result
            val raw = view.response.data
            if (raw == null) {
                view.listener?.onAdLoadFailed(AdErrorCode.NO_BID, null)
                return
            }
            try {
                val bids = BidApiService.json.decodeFromString(
                    ListSerializer(BidResponse.serializer()),
                    raw
                )
                // An empty list throws here, and the inner catch reports it as INTERNAL_ERROR.
                val bid = bids[0]
                if (bid.adm != null) {
                    // The logging switch is shared by all loaders and is reset by every bid that
                    // has markup; only the value 1 turns it on.
                    BidRequestManager.enabled.set(bid.logEnabled == 1)
                    view.adm = bid.adm
                    if (bid.creativeType != null) {
                        // An explicit creativeType takes precedence: "VAST" turns banner rendering
                        // off, and any other value, such as "HTML", turns it on.
                        if (bid.creativeType == "VAST") view.useBanner.set(false)
                        else view.useBanner.set(true)
                    } else {
                        // Without a creativeType, the markup is searched for "<VAST", and the
                        // match is case-sensitive.
                        if (view.adm.contains("<VAST")) view.useBanner.set(false)
                        else view.useBanner.set(true)
                    }
                    // The callback runs before sdkTag and demandPartner are updated, so it still
                    // sees their previous values.
                    callback.invoke(bid)
                    view.sdkTag = bid.impressionTracker?.let { TrackingHelper.extractImpressionId(it) }.toString()
                    view.demandPartner = bid.demandPartner.toString()
                } else {
                    view.listener?.onAdLoadFailed(AdErrorCode.NO_BID, bid.coreConfigParams)
                }
                // Timing and URL configs are applied even when the bid had no markup.
                bid.optParams?.let { TrackingHelper.applyTimingConfig(view.context, it, 1) }
                bid.vastParams?.let { TrackingHelper.applyUrlConfig(view.context, it) }
                // cacheBids receives the whole list, including the first bid that was already
                // used.
                if (bids.size > 1) view.cacheBids(bids)
            } catch (_: Throwable) {
                view.listener?.onAdLoadFailed(AdErrorCode.INTERNAL_ERROR, null)
            }
        } catch (_: Throwable) {
            // The outer catch covers failures from the fetch itself.
            view.listener?.onAdLoadFailed(AdErrorCode.INTERNAL_ERROR, null)
        }
    }
}
