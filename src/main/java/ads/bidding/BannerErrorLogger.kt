/*
 * Reports banner rendering errors for a bid. It can tell the view's listener that display failed,
 * and it always sends an error log built from the markup, the layout and creative sizes, and the
 * message, tagged with the view's SDK tag and demand partner.
 */
package ads.bidding

import banner.web.BannerErrorHandler
import app.bidding.BidRequestManager
import tech.jalvalor.altenia.ads.CrackleRtbBannerView
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse

internal class BannerErrorLogger(
    val view: CrackleRtbBannerView,
    val response: BidResponse,
    private val adm: String
) : BannerErrorHandler {
    override fun reportError(errorMessage: String, shouldNotifyListener: Boolean) {
        if(shouldNotifyListener) view.listener?.onAdFailedToDisplay()
        BidRequestManager.addErrorLog(
            view.sdkTag,
            "Sdk Ver: 2.2.29  Adm is " + this@BannerErrorLogger.adm + " w: ${view.layoutWidth} h: ${view.layoutHeight} cW: ${view.creativeWidth} cH:${view.creativeHeight} Error is $errorMessage ",
            view.demandPartner
        )
    }
}
