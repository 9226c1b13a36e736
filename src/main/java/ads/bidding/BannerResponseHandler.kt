/*
 * Adapts a banner view into the callback that BannerBidLoader expects, forwarding each bid to the
 * view's handleBid.
 */
package ads.bidding

import tech.jalvalor.altenia.ads.CrackleRtbBannerView
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse

class BannerResponseHandler(private val banner: CrackleRtbBannerView) : (BidResponse) -> Unit {
    override fun invoke(bid: BidResponse) {
        val defaultInt = CrackleRtbBannerView.DEFAULT_INT
        banner.handleBid(bid)
    }
}
